/*
 * A comma-separated recipient entry field that shows each finished recipient as an image chip.
 * While the user types, RecipientAdapter runs Recipient.search on the current token. Picking a
 * suggestion goes through replaceText, which inserts the row's "value" ended by a comma. Each text
 * change then rebuilds the chips in onTextChanged: every comma-ended segment goes to getSpan,
 * which turns a "group:" or "contact:" id, or a phone number, into display text and draws it with
 * getImageForText. mPrevious keeps the last text so that deleting a comma can remove the whole
 * recipient before it.
 */
package com.tornetor.widgets;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Contact;
import com.tornetor.models.Group;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.Recipient;
import com.tornetor.util.Format;
import com.tornetor.util.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

public class RecipientAutoCompleteWidget extends MultiAutoCompleteTextView {

	static final public String TAG = "RecipientAutoCompleteWidget";

	private RecipientAdapter mAdapter;
	private MultiAutoCompleteTextView.Tokenizer mTokenizer;
	/**
	 * Bitmaps keyed by the raw token text; getSpan looks here before building a new image.
	 */
	private Map<String, Bitmap> mBitmaps;
	/**
	 * Text as of the last onTextChanged, starting empty. The comma-deletion check reads the
	 * removed character from here, because the new text no longer holds it.
	 */
	private String mPrevious = "";
	private LayoutInflater mLayoutInflater;
	
	public RecipientAutoCompleteWidget(Context context) {
		super(context);
		init(context);
	}

	public RecipientAutoCompleteWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecipientAutoCompleteWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		// In the layout editor preview nothing below runs, so the adapter and mTokenizer stay null
		// there.
		if (isInEditMode())
			return;
		
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBitmaps = new HashMap<String, Bitmap>();
		mAdapter = new RecipientAdapter(context);
		
		setAdapter(mAdapter);
		// Goes through the overridden setTokenizer, which also stores the tokenizer in mTokenizer
		// for onTextChanged and replaceText.
		setTokenizer(new Tokenizer());
		setDropDownHorizontalOffset(0);
		setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.bg_autocomplete));
		setDropDownVerticalOffset(5);
	}

	
	/**
	 * The trailing comma marks the recipient as complete, so onTextChanged draws it as a chip.
	 */
	public void addRecipient(String recipient) {
		getText().append(recipient).append(",");
	}

	@Override
	public void setTokenizer(MultiAutoCompleteTextView.Tokenizer t) {
		super.setTokenizer(t);
		mTokenizer = t;
	}

	@Override 
	protected void onTextChanged(CharSequence text, int start, int before,
			int count) {
		super.onTextChanged(text, start, before, count);
		
		Editable edit = getText();

		// Example: with "a,b," and its last comma deleted, start is 3 and
		// findTokenStart(mPrevious, 3) returns 2, so "b" is deleted and "a," remains. The delete
		// re-enters this method, which rebuilds the spans and mPrevious.
		if (count == 0 && before == 1 && mPrevious.charAt(start) == ',') {
			// a deleted comma removes the whole recipient before it
			int tokenStart = mTokenizer.findTokenStart(mPrevious, start);
			edit.delete(tokenStart, start);
			return;
		} else if (count == 1 && text.charAt(start) == '\n') {
			edit.replace(start, start+1, ",");
			return;
		}
		
		// All chips are dropped and rebuilt from scratch, so none stays over a range whose text
		// has changed.
		RecipientSpan[] spans = edit.getSpans(0, edit.length(), RecipientSpan.class);
		for (RecipientSpan span : spans)
			edit.removeSpan(span);

		String item = edit.toString();
		
		int cursor = 0;
		int index = 0;
		RecipientSpan span;
		
		// Each span covers a segment plus its comma, so the comma is hidden inside the chip. Text
		// after the last comma stays plain. Example: for "contact:7,555" a chip covers 0 to 9 and
		// "555" is still being typed.
		while ((index = item.indexOf(',', cursor)) != -1) {
			
			String itemSpan = item.substring(cursor, index);
			span = getSpan(itemSpan);
			
			edit.setSpan(span, cursor, index+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			cursor = index + 1;
		}
		
		mPrevious = text.toString();
	}

	@Override
	protected void replaceText(CharSequence text) {
		
		clearComposingText();
		
		int end = getSelectionEnd();
		int start = mTokenizer.findTokenStart(getText(), end);

		Editable edit = getText();
		
		// Only the text from the token start up to the cursor is replaced; the tokenizer's
		// terminateToken adds the comma that closes the chip.
		edit.replace(start, end, mTokenizer.terminateToken(text));
	}
	
	public Bitmap getImageForText(CharSequence text) {
		
		// Renders the chip layout off screen. Measuring with UNSPECIFIED lets the layout take its
		// natural size for the text, and the returned bitmap is a mutable copy of the drawing
		// cache.
		ViewGroup layout = (ViewGroup) mLayoutInflater.inflate(
				R.layout.widgets_recipient_auto_complete_widget_item, null, false);

		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(text);

		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		layout.measure(spec, spec);

		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

		Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-layout.getScrollX(), -layout.getScrollY());
		layout.draw(canvas);
		layout.setDrawingCacheEnabled(true);
		Bitmap cacheBmp = layout.getDrawingCache();
		Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
		layout.destroyDrawingCache();

		return viewBmp;
	}

	public RecipientSpan getSpan(String item) {
		Bitmap b = null;
		
		// Resolution order: cached bitmap, group id, contact id, then a valid phone number.
		// Example: "group:12" splits on ':' to "12" and the chip shows the group's name. A missing
		// record is logged, and the chip falls back to the raw item text.
		if (mBitmaps.containsKey(item)) {
			b = mBitmaps.get(item);
		
		} else if (item.startsWith("group:")) {
			try {
				b = getImageForText(Group.get(getContext(), 
						DatabaseHelper.getInstance(getContext()),
						TextUtils.split(item, ":")[1]).getName());
			} catch (NoSuchRecordError e) {
				Logger.getInstance().logE(TAG, e.toString());
			}
			
		} else if (item.startsWith("contact:")) {
			try {
				b = getImageForText(Contact.get(getContext(), TextUtils.split(item, ":")[1]).getNameOrNumber());
			} catch (NoSuchRecordError e) { 
				Logger.getInstance().logE(TAG, e.toString());
			}

		} else if (PhoneNumberUtils.isValidPhoneNumber(item)) {
			b = getImageForText(Format.phoneNumber(item));
		}
		
		if (b == null)
			b = getImageForText(item);
		
		return new RecipientSpan(b);
	}

	/**
	 * Suggestion source. The cursor rows must hold "name" and "label" columns for display and a
	 * "value" column, which is the text inserted into the field and later parsed by getSpan.
	 */
	public class RecipientAdapter extends CursorAdapter {

		public RecipientAdapter(Context context) {
			// There is no cursor at first; rows come from filter queries, and auto-requery is on.
			super(context, null, true);
		}

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {

	        return LayoutInflater.from(context).inflate(R.layout.widgets_recipient_auto_complete_item, parent, false);
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {

	        String name = cursor.getString(cursor.getColumnIndex("name"));
	        String label = cursor.getString(cursor.getColumnIndex("label"));

	        TextView textView = (TextView) view.findViewById(R.id.recipient_name);
	        textView.setText(name);
	        textView = (TextView) view.findViewById(R.id.recipient_label);
	        textView.setText(label);
	    }

	    @Override
	    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	    	
	    	return Recipient.search(getContext(), constraint.toString());
	    }

	    @Override
	    public CharSequence convertToString(Cursor cursor) {
	    	String value = cursor.getString(cursor.getColumnIndex("value"));
	    	cursor.getString(cursor.getColumnIndex("name"));
	    	
	        return value;
	    }

	}

	/**
	 * Splits on commas only, with no whitespace skipping. Example: in "a,bc" with the cursor at 4,
	 * findTokenStart returns 2, and findTokenEnd returns the next comma's index or the text
	 * length.
	 */
	public class Tokenizer implements MultiAutoCompleteTextView.Tokenizer {

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
	        int i = cursor;

	        while (i > 0 && text.charAt(i - 1) != ',') {
	            i--;
	        }

	        return i;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
	        int i = cursor;
	        int len = text.length();

	        while (i < len) {
	            if (text.charAt(i) == ',') {
	                return i;
	            } else {
	                i++;
	            }
	        }

	        return len;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
	        int len = text.length();
	        
	        // An empty selection becomes "," alone; text that already ends in a comma is returned
	        // unchanged.
	        if (len == 0 || text.charAt(len - 1) != ',') {
	        	return text.toString() + ",";
	        } else {
	            return text;
	        }
		}

	}
	
	/**
	 * A distinct ImageSpan type, so onTextChanged finds and removes only its own chips.
	 */
	public class RecipientSpan extends ImageSpan {
		public RecipientSpan(Bitmap b) {
			super(getContext(), b);
		}
	}
}
