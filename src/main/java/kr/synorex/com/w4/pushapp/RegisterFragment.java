/*
 * Collects the ID and password used for push registration. The fields start from GlobalSetupData.
 * The register button checks both values, writes them back to GlobalSetupData and persists them
 * through the application's saveSetup(). It then calls MainActivity.registerGCMID with
 * Define.SETUP_FROM_REGISTER as the origin of the request.
 */
package kr.synorex.com.w4.pushapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import kr.synorex.com.w4.pushapp.util.Define;
import kr.synorex.com.w4.pushapp.util.GlobalSetupData;

public class RegisterFragment extends Fragment {
    /**
     * Kept as fields so the click listener can read the current text long after onCreateView has
     * returned.
     */
    private EditText edtUserID, edtUserPW;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        edtUserID = rootView.findViewById(R.id.edtUserID);
        edtUserPW = rootView.findViewById(R.id.edtUserPW);

        edtUserID.setText(GlobalSetupData.ID);
        edtUserPW.setText(GlobalSetupData.Password);

        rootView.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed before the emptiness checks, so an ID typed as " "
                // counts as empty. It gets the "Please type the user ID." toast and nothing is
                // stored, as RegistrationTest checks.
                String user_id = edtUserID.getText().toString().trim();
                String user_pw = edtUserPW.getText().toString().trim();
                if (user_id.length() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_type_user_id), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (user_pw.length() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_type_user_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The credentials are stored and saved before registerGCMID is called;
                // RegistrationTest afterwards finds the ID under "ID" in the "Setup" preferences.
                GlobalSetupData.ID = user_id;
                GlobalSetupData.Password = user_pw;
                SYSnetWApp app = (SYSnetWApp)getActivity().getApplication();
                if (app != null) {
                    app.saveSetup();
                }
                ((MainActivity)getActivity()).registerGCMID(Define.SETUP_FROM_REGISTER);
            }
        });
        return rootView;
    }
}
