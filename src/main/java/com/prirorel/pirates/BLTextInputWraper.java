package com.prirorel.pirates;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Turns the user's edits of BLTextEdit into engine input through the view. Against the text it
 * last knew (the origin text at first), each removed char is sent as deleteBackward and the added
 * chars as one insertText.
 */
public class BLTextInputWraper implements TextWatcher
{
    private final FullscreenView mMainView;
    private String mText = "";

    public BLTextInputWraper(FullscreenView view)
    {
        mMainView = view;
    }

    public void setOriginText(String text)
    {
        mText = text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        String newText = s.toString();
        // The engine edits at the end of its text, so all past the common prefix is replaced.
        int common = 0;
        while (common < mText.length() && common < newText.length() && mText.charAt(common) == newText.charAt(common))
        {
            ++common;
        }
        for (int i = mText.length(); i > common; --i)
        {
            mMainView.deleteBackward();
        }
        if (newText.length() > common)
        {
            mMainView.insertText(newText.substring(common));
        }
        mText = newText;
    }
}
