// Stand-in for Firebase ML Kit's FirebaseVisionText: the text read in an image, lines joined by newlines.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionText {
    private final String texto;

    FirebaseVisionText(String texto) { this.texto = texto; }

    public String getText() { return texto; }
}
