// Speech SDK stand-in (see SpeechEngine): told an engine's init code, 0 on success.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
