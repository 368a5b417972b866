// Stand-in for Firebase ML Kit's on-device FirebaseVisionTextRecognizer: hands on to Tesseract (tess4j over Debian's libtesseract) with the Latin-script languages the app offers.
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

public class FirebaseVisionTextRecognizer {
    private static final String DATOS = "/usr/share/tesseract-ocr/5/tessdata";
    private static final String IDIOMAS = "eng+spa+fra+deu+ita+por+tur";

    public FirebaseVisionTextRecognizer() {}

    /** Reads the image at once; the Task delivers to its listeners on the main thread. No text gives an empty text. */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        Tesseract t = new Tesseract();
        t.setDatapath(DATOS);
        t.setLanguage(IDIOMAS);
        try {
            return Tasks.forResult(new FirebaseVisionText(t.doOCR(image.imagen).trim()));
        } catch (TesseractException e) {
            return Tasks.forException(e);
        }
    }
}
