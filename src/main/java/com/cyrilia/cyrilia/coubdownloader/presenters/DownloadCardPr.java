/*
 * Manages the URL input card: the clear button is shown only while the field holds text, and
 * pressing it empties the field. On each onResume, plain-text clipboard content is pasted into the
 * field when UrlParser recognizes it. A call to skipNextPaste suppresses the paste for exactly one
 * resume.
 */
package com.cyrilia.cyrilia.coubdownloader.presenters;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyrilia.cyrilia.coubdownloader.R;
import com.cyrilia.cyrilia.coubdownloader.util.UrlParser;

public class DownloadCardPr {
    private Button downB;
    private Button clearB;
    private EditText uriText;
    private AppCompatActivity context;
    /**
     * One-shot flag: skipNextPaste sets it and the next onResume clears it.
     */
    private boolean skipPaste=false;

    public DownloadCardPr(AppCompatActivity activity){
        this.context=activity;
        downB = context.findViewById(R.id.downButton);
        clearB = context.findViewById(R.id.clear_button);
        uriText = context.findViewById(R.id.urlText);
        // Hidden at the start because the field starts empty; the watcher below keeps it in step
        // afterwards.
        clearB.setVisibility(View.GONE);
        uriText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if(getLink().equals("")){
                    clearB.setVisibility(View.GONE);
                }else{
                    clearB.setVisibility(View.VISIBLE);
                }
            }
        });
        clearB.setOnClickListener(this::clearClick);
    }
    public void clearClick(View v){
        // setText fires the watcher, so clearing the field also hides the clear button.
        setLink("");
    }
    public void setLink(String s) {
        this.uriText.setText(s);
    }

    public String getLink() {
        return uriText.getText().toString();
    }
    public void setButtonEnabled(boolean b){
        this.downB.setEnabled(b);
    }
    public void skipNextPaste(){
        skipPaste=true;
    }
    public void onResume(){
        if(!skipPaste) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                ClipDescription description = clipboard.getPrimaryClipDescription();
                ClipData data = clipboard.getPrimaryClip();

                // Clips that are not plain text leave the field untouched.
                if (data != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    // Only the first clip item is read; if its text is null, String.valueOf turns
                    // it into the string "null".
                    String clipText = String.valueOf(data.getItemAt(0).getText());
                    // The field is replaced unless UrlParser.parse returns OTHER.
                    if (UrlParser.parse(clipText) != UrlParser.OTHER) {
                        setLink(clipText);
                    }
                }
            }
        }else{
            // The skip covers one resume only; the next resume pastes again.
            skipPaste=false;
        }

    }

}
