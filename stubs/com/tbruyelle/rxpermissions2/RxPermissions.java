// Stand-in for RxPermissions: asks the activity for runtime permissions through a headless fragment.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RxPermissions {

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * One true if every permission is granted, else one false.
     */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted).toObservable();
    }

    /**
     * One Permission per name: granted ones at once, the others when the user has answered.
     */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String name : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                    emitter.onNext(new Permission(name, true, false));
                } else {
                    missing.add(name);
                }
            }
            if (missing.isEmpty()) {
                emitter.onComplete();
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = missing.toArray(new String[0]);
            fragment.emitter = emitter;
            activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
        });
    }

    /**
     * Asks once it is added, passes the answers on and removes itself. Retained, so the answers
     * still arrive if the activity is recreated meanwhile.
     */
    public static class RequestFragment extends Fragment {

        private String[] permissions;
        private ObservableEmitter<Permission> emitter;

        /**
         * A copy restored after the process died has no one to answer, so it only removes itself.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (emitter == null) {
                remove();
            } else {
                requestPermissions(permissions, 1);
            }
        }

        /**
         * A permission missing from the answer (the request was interrupted) counts as denied.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            List<String> answered = Arrays.asList(names);
            for (String name : permissions) {
                int index = answered.indexOf(name);
                emitter.onNext(new Permission(name, index >= 0 && results[index] == PackageManager.PERMISSION_GRANTED,
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), name)));
            }
            emitter.onComplete();
            remove();
        }

        private void remove() {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
