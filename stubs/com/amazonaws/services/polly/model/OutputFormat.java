// Stand-in for Amazon Polly's OutputFormat: the audio format the app asks for.
package com.amazonaws.services.polly.model;

public enum OutputFormat {
    Mp3;

    @Override
    public String toString() { return "mp3"; }
}
