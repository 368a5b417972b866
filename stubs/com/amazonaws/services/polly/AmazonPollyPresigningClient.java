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
    // languages; each gets the made-up voice ids <language>-Mujer (female) and <language>-Hombre (male)
    private static final String VOCES = "de-DE,en-US,es-ES,fr-FR,it-IT,ja-JP,pt-PT,ru-RU,tr-TR";
    private final CognitoCachingCredentialsProvider credenciales;

    public AmazonPollyPresigningClient(CognitoCachingCredentialsProvider credentialsProvider) { credenciales = credentialsProvider; }

    public DescribeVoicesResult describeVoices(DescribeVoicesRequest request) {
        List<Voice> voces = new ArrayList<>();
        for (String idioma : VOCES.split(",")) {
            voces.add(new Voice(idioma + "-Mujer", "Female", idioma));
            voces.add(new Voice(idioma + "-Hombre", "Male", idioma));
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
