// Stand-in for the MobTech SDK's privacy-policy dialog settings (not served by any registry): only the members sms/ calls.
package com.mob.commons.dialog.entity;

public class InternalPolicyUi {
    public final String titleText;
    public final String contentText;

    InternalPolicyUi(String titleText, String contentText) {
        this.titleText = titleText;
        this.contentText = contentText;
    }

    public static class Builder {
        private String titleText;
        private String contentText;

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public InternalPolicyUi build() {
            return new InternalPolicyUi(titleText, contentText);
        }
    }
}
