// Stand-in for Baidu speech SDK's SpeechError: why a text was not spoken.
package com.baidu.speechsynthesizer.publicutility;

public class SpeechError {
    public final int code;
    public final String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
