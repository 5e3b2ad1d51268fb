/*
 * Runs a single-record screen on a model of type T. onCreate reads the "id" extra, loads the
 * record with fetchModel, then calls initialize and bindModel in that order. onResume reloads the
 * record and rebinds it. save and delete show a loading dialog, pass a BaseCallback to the model,
 * and finish the activity on success.
 */
package com.tornetor.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.models.BaseModel;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.net.BaseCallback;

import retrofit.client.Response;

/**
 * @brief Abstract class for an Activity that uses a model
 */

abstract public class BaseModelActivity<T extends BaseModel> extends BaseLoggedInActivity {
    /**
     * Holds the record being shown. fetchModel sets it in onCreate, and refresh replaces it.
     */
    protected T mModel;

    abstract public void initialize();

    abstract public int getLayout();

    /**
     * @brief Fetch the model
     */
    public abstract T fetchModel(String id) throws NoSuchRecordError;

    abstract public void bindModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        String id = getIntent().getStringExtra("id");
        // A missing "id" extra reaches fetchModel as an empty string, never as null.
        id = id == null ? "" : id;
        try {
            mModel = fetchModel(id);
        } catch (NoSuchRecordError e) {
            Toast.makeText(getApplicationContext(), "Record Not Found", Toast.LENGTH_LONG).show();
            finish();
        }
        initialize();
        bindModel();
    }

    public void delete() {
        showLoading("Deleting");
        // Only success is overridden here, so failures follow whatever BaseCallback does. The
        // loading dialog is cleared only on success.
        mModel.delete(this, new BaseCallback(this, userSettings) {
            @Override
            public void success(JsonObject body, Response response) {
                clearDialog();
                Toast.makeText(BaseModelActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    public void save() {
        showLoading("Saving");
        mModel.save(this, new BaseCallback(this, userSettings) {
            @Override
            public void success(JsonObject body, Response response) {
                clearDialog();
                Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so fetchModel and bindModel run a second time
        // at startup.
        refresh();
    }

    public void refresh() {
        try {
            // The record is looked up again by the current model's id. If the lookup throws
            // NoSuchRecordError, the previous model is kept and still rebound.
            mModel = fetchModel(mModel.getId());
        } catch (NoSuchRecordError e) {
            // keep the current model
        }
        bindModel();
    }
}
