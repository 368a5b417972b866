// Stand-in for Amazon Polly's Voice: id, gender ("Female"/"Male") and language code (e.g. "en-US").
package com.amazonaws.services.polly.model;

public class Voice {
    private final String id, gender, languageCode;

    public Voice(String id, String gender, String languageCode) { this.id = id; this.gender = gender; this.languageCode = languageCode; }

    public String getId() { return id; }

    public String getGender() { return gender; }

    public String getLanguageCode() { return languageCode; }
}
