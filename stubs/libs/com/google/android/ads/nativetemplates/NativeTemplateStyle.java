// Stand-in for the Google native ad templates module (not served here): the style object the
// template accepts; it carries nothing. Written from the app's callers only.
package com.google.android.ads.nativetemplates;

public final class NativeTemplateStyle {

    private NativeTemplateStyle() {
    }

    public static final class Builder {
        public Builder() {
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
