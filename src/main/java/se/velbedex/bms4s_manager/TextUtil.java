package se.velbedex.bms4s_manager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

final class TextUtil {

    private TextUtil() {
    }

    /**
     * Shows each control character as caret text, e.g. CR as ^M. LF stays a line break when
     * keepNewline is set.
     */
    static CharSequence toCaretString(CharSequence s, boolean keepNewline) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 32 && (c != '\n' || !keepNewline))
                sb.append('^').append((char) (c + 64));
            else
                sb.append(c);
        }
        return sb;
    }

    /**
     * While enabled, keeps the field to upper-case hex digits in pairs: "0a1b" shows as "0A 1B".
     */
    static class HexWatcher implements TextWatcher {
        private final TextView view;
        private boolean enabled = false;
        private boolean self = false;

        HexWatcher(TextView view) {
            this.view = view;
        }

        void enable(boolean enable) {
            enabled = enable;
            if (enable)
                afterTextChanged(view.getEditableText());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!enabled || self || s == null)
                return;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.digit(c, 16) < 0)
                    continue;
                if (sb.length() % 3 == 2)
                    sb.append(' ');
                sb.append(Character.toUpperCase(c));
            }
            self = true;
            s.replace(0, s.length(), sb);
            self = false;
        }
    }
}
