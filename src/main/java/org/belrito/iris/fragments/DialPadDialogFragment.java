/*
 * Shows an in-call keypad as a dialog and sends each pressed key as a DTMF tone through
 * CallingModuleManager. On tablets it is a title-less dialog sized to a share of the screen, and
 * the size is recomputed on resume and on configuration change. Other devices use the frameless
 * app dialog theme. onViewCreated reuses the dialpad layout, hides the call button, delete button,
 * display name and other parts, and makes the digits field display-only. Key presses arrive in
 * onDialKey, which inserts the symbol into the field and sends the field's last character.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.logging.Logger;
import com.bt.btcloudvoice.R;

import org.belrito.iris.callinfo.CallingModuleManager;
import org.belrito.iris.customviews.DialPadLayout;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.util.AppUtils;

public class DialPadDialogFragment extends DialogFragment implements Dialpad.OnDialKeyListener {

    private DialPadLayout dialPadLayout;
    private Dialpad dialPad;
    private ImageButton deleteButton;
    private EditText digitsText;
    private Toolbar toolBar;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(DialPadDialogFragment.class.getSimpleName(), "Launching DialPadDialogFragment");
        // Tablets get a title-less dialog with theme 0, which lets the platform choose a default
        // theme. Other devices get the frameless AppDialogTheme.
        if(getResources().getBoolean(R.bool.isTablet)){
            super.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }else{
            setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateDialogSize();
    }
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDialogSize();
    }
    /**
     * Only tablets are resized. Each percentage is taken after dividing by 100, so the remainder
     * is dropped. A width of 1080 px gives 10 * 70 = 700 px, and a height of 1920 px gives 19 * 80
     * = 1520 px.
     */
    private void updateDialogSize() {
        if(getResources().getBoolean(R.bool.isTablet)){
            Window window = getDialog().getWindow();
            if (window == null) return;
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();
            int width = (displayMetrics.widthPixels / 100) * 70;
            int height = (displayMetrics.heightPixels / 100) * 80;
            params.width = width;
            params.height = height;
            window.setAttributes(params);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.dialpad_incall_screen, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        AppUtils.setupView(getActivity(), rootView);

        dialPadLayout = rootView.findViewById(R.id.dialpadLayout);
        dialPad = rootView.findViewById(R.id.dialPad);
        dialPadLayout.setDialPadType(2);

        deleteButton = (ImageButton) rootView.findViewById(R.id.deleteButton);
        digitsText = rootView.findViewById(R.id.digitsText);

        // This screen is used while a call is in progress, so the persona switch and call button
        // of the shared layout are hidden.
        rootView.findViewById(R.id.dual_persona).setVisibility(View.GONE);
        rootView.findViewById(R.id.call_button_layout).setVisibility(View.GONE);

        // The field only shows keys already sent. It keeps its text when the view is recreated,
        // shows no cursor, stays on one scrolling line and takes no focus or clicks, so it cannot
        // be edited directly.
        digitsText.setHint(R.string.dialpad_hint);
        digitsText.setFreezesText(true);
        digitsText.setCursorVisible(false);
        digitsText.setSingleLine(true);
        digitsText.setHorizontallyScrolling(true);
        digitsText.setFocusable(false);
        digitsText.setFocusableInTouchMode(false);
        digitsText.setClickable(false);


        deleteButton.setVisibility(View.GONE);
        // Key presses on the pad are routed to onDialKey.
        dialPad.setOnDialKeyListener(this);
        dialPad.findViewById(R.id.button1Img).setVisibility(View.GONE);
        rootView.findViewById(R.id.dialPadDisplayName).setVisibility(View.GONE);

        toolBar = rootView.findViewById(R.id.content_tool_bar);
        // The back navigation icon only dismisses the dialog; the call itself is not touched.
        toolBar.setNavigationIcon(AppUtils.getTintedDrawable(R.drawable.back_icon, R.color.CallPrimaryText));
        toolBar.setNavigationContentDescription(getResources().getString(R.string.ctd_back));
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    /**
     * Before onViewCreated the field is null, so the key is dropped and no tone is sent. Key 10
     * becomes '*', key 11 becomes '#', and any other value is inserted as its decimal text. The
     * character sent is the last one in the field after the insert: pressing 5 when the field
     * holds "12" gives "125" and sends '5'.
     */
    @Override
    public void onDialKey(int trigger,int dtmfKey) {
        Logger.d(DialPadDialogFragment.class.getSimpleName(), "onTrigger : "+dtmfKey);
        if (digitsText != null) {
            int cursorPosition = digitsText.getSelectionStart();
            if (dtmfKey == 10) {
               digitsText.getText().insert(cursorPosition, "*");
            }
            else if (dtmfKey == 11) {
                digitsText.getText().insert(cursorPosition, "#");
            }
            else{
                digitsText.getText().insert(cursorPosition, String.valueOf(dtmfKey));
            }
            String  digits = digitsText.getText().toString();
            char c = digits.charAt(digits.length()-1);
            CallingModuleManager.getInstance().sendDtmf(c);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
