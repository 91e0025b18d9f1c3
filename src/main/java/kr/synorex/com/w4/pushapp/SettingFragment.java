/*
 * Shows the settings form: user id, password and three notification checkboxes, filled from
 * GlobalSetupData when the view is created. Apply trims and checks the id and password, copies all
 * five values back into GlobalSetupData, persists them through SYSnetWApp.saveSetup, and then asks
 * the hosting MainActivity to re-register with Define.SETUP_FROM_SETUP. Clicking the notification
 * checkbox enables or disables the vibration and sound boxes. The fragment must be hosted by
 * MainActivity, because Apply casts its activity to that type.
 */
package kr.synorex.com.w4.pushapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import kr.synorex.com.w4.pushapp.util.Define;
import kr.synorex.com.w4.pushapp.util.GlobalSetupData;

public class SettingFragment extends Fragment {
    private EditText edtUserID, edtUserPW;
    private CheckBox chkNotiMessage, chkVibration, chkSound;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        edtUserID = rootView.findViewById(R.id.edtUserID);
        edtUserPW = rootView.findViewById(R.id.edtUserPW);
        chkNotiMessage = rootView.findViewById(R.id.chkNotiMessage);
        chkVibration = rootView.findViewById(R.id.chkVibration);
        chkSound = rootView.findViewById(R.id.chkSound);

        edtUserID.setText(GlobalSetupData.ID);
        edtUserPW.setText(GlobalSetupData.Password);
        chkNotiMessage.setChecked(GlobalSetupData.IsNotiMessage);
        chkVibration.setChecked(GlobalSetupData.IsVibration);
        chkSound.setChecked(GlobalSetupData.IsSound);

        // Both views share one listener, and onClick tells them apart by view id.
        rootView.findViewById(R.id.btnApply).setOnClickListener(mOnClick);
        rootView.findViewById(R.id.chkNotiMessage).setOnClickListener(mOnClick);
        return rootView;
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id) {
                case R.id.btnApply:
                    String user_id = edtUserID.getText().toString();
                    String user_pw = edtUserPW.getText().toString();
                    user_id = user_id.trim();
                    user_pw = user_pw.trim();
                    // Trimming comes first, so an entry of only spaces, for example "  ", becomes
                    // "" and is rejected here.
                    if (user_id.length() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.please_type_user_id), Toast.LENGTH_SHORT).show();
                        // Leaving the switch at this point means nothing is saved and registration
                        // is not attempted.
                        break;
                    }
                    if (user_pw.length() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.please_type_user_pwd), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    GlobalSetupData.ID = user_id;
                    GlobalSetupData.Password = user_pw;
                    GlobalSetupData.IsNotiMessage = chkNotiMessage.isChecked();
                    GlobalSetupData.IsVibration = chkVibration.isChecked();
                    GlobalSetupData.IsSound = chkSound.isChecked();
                    SYSnetWApp app = (SYSnetWApp)getActivity().getApplication();
                    if (app != null) {
                        // Settings are saved before registration starts, so they persist even if
                        // the network request then fails.
                        app.saveSetup();
                    }
                    ((MainActivity)getActivity()).registerGCMID(Define.SETUP_FROM_SETUP);
                    break;
                case R.id.chkNotiMessage:
                    // Only the enabled state changes here; the checked values of the vibration and
                    // sound boxes are still copied into GlobalSetupData on Apply.
                    if (chkNotiMessage.isChecked()) {
                        chkVibration.setEnabled(true);
                        chkSound.setEnabled(true);
                    }
                    else {
                        chkVibration.setEnabled(false);
                        chkSound.setEnabled(false);
                    }
                    break;
            }
        }
    };
}
