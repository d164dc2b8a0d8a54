/*
 * Gives an activity typed references to the views of the phone-binding layout. inflate builds the
 * layout with no parent and passes its root to bind, which looks up each view by id once and hands
 * the views to the private constructor. getRoot returns that root for the caller to put on screen.
 * Several public fields refer to the same view, so a listener or text set through one name is seen
 * through the others.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selveto.app.R;

/**
 * View binding of activity_bind_phone. The send-code button is read as sendCodeButton, codeButton
 * and sendButton, the submit button as submitButton and btnBind: each name is a field on that one
 * view.
 */
public final class BindPhoneBinding {
    private final View rootView;
    public final TextView btnBack;
    public final EditText phoneInput;
    public final EditText codeInput;
    public final TextView sendCodeButton;
    public final TextView codeButton;
    public final TextView sendButton;
    public final TextView submitButton;
    public final TextView btnBind;

    /**
     * Takes one send-code view and one submit view and stores each under all of its field names.
     */
    private BindPhoneBinding(View rootView, TextView btnBack, EditText phoneInput, EditText codeInput,
                             TextView sendCodeButton, TextView submitButton) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.phoneInput = phoneInput;
        this.codeInput = codeInput;
        this.sendCodeButton = sendCodeButton;
        this.codeButton = sendCodeButton;
        this.sendButton = sendCodeButton;
        this.submitButton = submitButton;
        this.btnBind = submitButton;
    }

    public View getRoot() {
        return this.rootView;
    }

    public static BindPhoneBinding inflate(LayoutInflater inflater) {
        // With a null parent and attach false, the root comes back detached, so the caller must
        // show getRoot() itself.
        return bind(inflater.inflate(R.layout.activity_bind_phone, null, false));
    }

    public static BindPhoneBinding bind(View rootView) {
        return new BindPhoneBinding(rootView,
                (TextView) rootView.findViewById(R.id.btnBack),
                (EditText) rootView.findViewById(R.id.phoneInput),
                (EditText) rootView.findViewById(R.id.codeInput),
                (TextView) rootView.findViewById(R.id.sendCodeButton),
                (TextView) rootView.findViewById(R.id.submitButton));
    }
}
