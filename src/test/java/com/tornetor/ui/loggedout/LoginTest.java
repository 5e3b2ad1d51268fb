package com.tornetor.ui.loggedout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.models.UserSession;
import com.tornetor.ui.NavActivity;

import org.junit.Test;

public class LoginTest extends StandInTestCase {

    @Test
    public void logInOpensInboxWithServerThreads() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView list = nav.findViewById(R.id.list);
        waitFor("the inbox threads", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("101", app.getSession().getUserId());
    }
}
