// Stand-in for the Tencent QQ open SDK: listener of login, share and user-info requests.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
