/*
 * Shows the program-info page and fills its version label from the installed package's
 * versionName, formatted through the version string resource. If the package lookup fails, the
 * label keeps its layout text and the error message is only logged.
 */
package kr.synorex.com.w4.pushapp;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.synorex.com.w4.pushapp.util.XUtility;

public class ProgramInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_program_info, container, false);
        TextView txtVersion = rootView.findViewById(R.id.txtVersion);
        try {
            // Looks up this app's own package with flags 0, which is enough to get versionName;
            // MainActivityTest expects this to produce "Version 1.0".
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            txtVersion.setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            XUtility.log_Info(e.getMessage());
        }
        return rootView;
    }
}
