// Stand-in for Amazon Polly's SynthesizeSpeechPresignRequest: text, voice id and output format.
package com.amazonaws.services.polly.model;

public class SynthesizeSpeechPresignRequest {
    /**
     * Keeps only text, voice and format; Polly's own request also takes sample rate and text type.
     */
    private String text, voiceId;
    private OutputFormat outputFormat;

    public SynthesizeSpeechPresignRequest withText(String text) { this.text = text; return this; }

    public SynthesizeSpeechPresignRequest withVoiceId(String voiceId) { this.voiceId = voiceId; return this; }

    public SynthesizeSpeechPresignRequest withOutputFormat(OutputFormat outputFormat) { this.outputFormat = outputFormat; return this; }

    public String getText() { return text; }

    public String getVoiceId() { return voiceId; }

    public OutputFormat getOutputFormat() { return outputFormat; }
}
