// Stand-in for Amazon Polly's presigning client: DescribeVoices answers a female and a male voice for each language the
// app offers; the speech URL is built from the request on the base URL of system property "polly.url" (no signing).
package com.amazonaws.services.polly;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AmazonPollyPresigningClient {
    // language, female voice, male voice
    private static final String VOCES = "de-DE Marlene Hans,en-US Joanna Matthew,es-ES Conchita Enrique,fr-FR Celine Mathieu,"
            + "it-IT Carla Giorgio,ja-JP Mizuki Takumi,pt-PT Ines Cristiano,ru-RU Tatyana Maxim,tr-TR Filiz Kerem";
    private final CognitoCachingCredentialsProvider credenciales;

    public AmazonPollyPresigningClient(CognitoCachingCredentialsProvider credentialsProvider) { credenciales = credentialsProvider; }

    public DescribeVoicesResult describeVoices(DescribeVoicesRequest request) {
        List<Voice> voces = new ArrayList<>();
        for (String idioma : VOCES.split(",")) {
            String[] v = idioma.split(" ");
            voces.add(new Voice(v[1], "Female", v[0]));
            voces.add(new Voice(v[2], "Male", v[0]));
        }
        return new DescribeVoicesResult(voces);
    }

    public URL getPresignedSynthesizeSpeechUrl(SynthesizeSpeechPresignRequest r) {
        try {
            return new URL(System.getProperty("polly.url", "https://polly.us-east-1.amazonaws.com/v1/speech")
                    + "?Text=" + URLEncoder.encode(r.getText(), "UTF-8") + "&VoiceId=" + URLEncoder.encode(r.getVoiceId(), "UTF-8")
                    + "&OutputFormat=" + URLEncoder.encode(String.valueOf(r.getOutputFormat()), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
