/* Test-only plain stand-in for ML Kit's text recognition: it recognises no text. */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return image -> Tasks.forResult(new Text(""));
    }
}
