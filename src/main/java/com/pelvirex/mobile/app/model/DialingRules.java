/*
 * Holds one dialing rule as a start-with text and a replace-with text, which Gson fills from the
 * JSON keys start_with and replace_with. DataCache stores lists of these rules with Java
 * serialization.
 */
package com.pelvirex.mobile.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DialingRules implements Serializable {

    /**
     * Fixed so cached rule files stay readable after compatible class changes; changing it makes
     * old files fail to load, and DataCache catches that failure and keeps its in-memory list.
     */
    private static final long serialVersionUID = 1234123444978334361L;

    @SerializedName("start_with")
    private String mStartWithText;

    @SerializedName("replace_with")
    private String mReplaceWithText;

    public String getStartWithText() {
        return mStartWithText;
    }

    public void setStartWithText(String startWithText) {
        mStartWithText = startWithText;
    }

    public String getReplaceWithText() {
        return mReplaceWithText;
    }

    public void setReplaceWithText(String replaceWithText) {
        mReplaceWithText = replaceWithText;
    }

    @Override
    public String toString() {
        return "\n\nDialing rules data: \nstart_with: " + mStartWithText + "\nreplace_with: " + mReplaceWithText + "\n";
    }

}
