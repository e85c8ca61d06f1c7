package uts.sdk.modules.CMYPushChannel;

public final class R {
    private R(){}
}
