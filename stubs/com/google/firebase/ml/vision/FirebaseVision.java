// Stand-in for Firebase ML Kit's FirebaseVision: gives the on-device text recognizer.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {
    private static final FirebaseVision instancia = new FirebaseVision();

    public static FirebaseVision getInstance() { return instancia; }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() { return new FirebaseVisionTextRecognizer(); }
}
