package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A headless fragment that runs one REST request against the backend and hands the answer to its
 * subclass. The request is sent by the fragment itself when it first resumes after a screen adds
 * it (after asking for the runtime permissions of {@link #getRequiredPermissions()}), and not
 * again when it is re-attached, until {@link #resetRequestStatus()} is called.
 * <p>
 * The call runs on its own thread; the answer comes back on the main thread through
 * {@link #processRestClientResult(int, String)} while the fragment is resumed. An answer that
 * arrives while it is not (e.g. detached during a configuration change) is kept and delivered on
 * the next resume. A network failure is delivered as status 0 with a null body.
 */
public abstract class RestClientResponderFragment extends Fragment {

    private static final String LOG_TAG = RestClientResponderFragment.class.getName();

    private static final int PERMISSIONS_REQUEST = 1;
    private static final String ERROR_DIALOG_TAG = "restClientErrorDialog";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Set once the request has been started by this fragment; cleared by resetRequestStatus. */
    private boolean requestSent;
    private boolean requestRunning;
    private boolean permissionRequestPending;
    private boolean permissionDenied;

    /** An answer that came while the fragment was not resumed. */
    private boolean resultPending;
    private int pendingStatus;
    private String pendingBody;

    /** The last answer, when {@link #cacheResult(Integer)} allowed it. */
    private Integer cachedStatus;
    private String cachedBody;
    /** Set when a cached answer must be handed to a new activity on the next resume. */
    private boolean redeliverCache;

    private ProgressDialog progressDialog;

    /**
     * Builds the request and calls {@link #requestData}.
     */
    public abstract void sendRequest();

    /**
     * Handles the answer: HTTP status (0 when the backend could not be reached) and body (null
     * when empty).
     */
    public abstract void handleRestClientResult(int statusCode, String body);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A re-attached fragment gives its cached answer to the new activity.
        redeliverCache = cachedStatus != null && !requestRunning;
        if (requestRunning && showProgressDialog()) {
            showProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resultPending) {
            resultPending = false;
            deliver(pendingStatus, pendingBody);
        } else if (redeliverCache) {
            redeliverCache = false;
            handleRestClientResult(cachedStatus, cachedBody);
        }
        if (!requestSent && !permissionRequestPending && !permissionDenied) {
            String[] missing = getMissingPermissions();
            if (missing.length > 0) {
                permissionRequestPending = true;
                requestPermissions(missing, PERMISSIONS_REQUEST);
            } else {
                requestSent = true;
                sendRequest();
            }
        }
    }

    @Override
    public void onDetach() {
        dismissProgress();
        super.onDetach();
    }

    private String[] getMissingPermissions() {
        List<String> missing = new ArrayList<String>();
        String[] required = getRequiredPermissions();
        if (required != null) {
            for (String permission : required) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        permissionRequestPending = false;
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
                onPermissionsDenied(permissions[i]);
            }
        }
        if (!permissionDenied && !requestSent) {
            requestSent = true;
            sendRequest();
        }
    }

    /**
     * @return the runtime permissions the request needs, or null
     */
    protected String[] getRequiredPermissions() {
        return null;
    }

    /**
     * Called for each required permission the member denied; the request is not sent.
     */
    protected void onPermissionsDenied(String permission) {
    }

    /**
     * Forgets the denial, so the permissions are asked for again (and the request sent) on the
     * next resume.
     */
    protected void clearDeniedPermission() {
        permissionDenied = false;
    }

    /**
     * Lets the request be sent again on the next resume.
     */
    protected void resetRequestStatus() {
        requestSent = false;
    }

    /**
     * @return whether a progress dialog is shown while the request runs
     */
    public boolean showProgressDialog() {
        return true;
    }

    /**
     * @return whether an answer with this status is kept and handed again to the activity this
     * fragment is re-attached to
     */
    public boolean cacheResult(Integer resultCode) {
        return false;
    }

    public void clearCache() {
        cachedStatus = null;
        cachedBody = null;
        redeliverCache = false;
    }

    /**
     * Runs an HTTP request off the main thread.
     *
     * @param baseUrl  the backend base URL
     * @param path     the path under it
     * @param method   1 GET (params as the query string), 2 POST, 3 PUT (params as a form body)
     * @param user     the basic-auth user, or null for no authentication
     * @param password the basic-auth password
     * @param params   the parameters, or null; String[] values become repeated keys, null values
     *                 are left out
     */
    protected void requestData(final String baseUrl, final String path, final int method, final String user,
            final String password, Bundle params) {
        final String form = encode(params);
        requestRunning = true;
        if (showProgressDialog()) {
            showProgress();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String body = null;
                HttpURLConnection connection = null;
                try {
                    String url = baseUrl + path;
                    if (method == 1 && form.length() > 0) {
                        url += "?" + form;
                    }
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method == 2 ? "POST" : method == 3 ? "PUT" : "GET");
                    if (user != null && password != null) {
                        String credentials = Base64.encodeToString((user + ":" + password).getBytes("UTF-8"),
                                Base64.NO_WRAP);
                        connection.setRequestProperty("Authorization", "Basic " + credentials);
                    }
                    if (method == 2 || method == 3) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                } catch (IOException e) {
                    LogUtil.e(LOG_TAG, "request to " + path + " failed", e);
                    status = 0;
                    body = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final int resultStatus = status;
                final String resultBody = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestRunning = false;
                        if (isResumed()) {
                            deliver(resultStatus, resultBody);
                        } else {
                            dismissProgress();
                            resultPending = true;
                            pendingStatus = resultStatus;
                            pendingBody = resultBody;
                        }
                    }
                });
            }
        }).start();
    }

    private static String encode(Bundle params) {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            try {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    if (value instanceof String[]) {
                        for (String item : (String[]) value) {
                            if (item != null) {
                                append(form, key, item);
                            }
                        }
                    } else if (value != null) {
                        append(form, key, String.valueOf(value));
                    }
                }
            } catch (IOException e) {
                // UTF-8 is always supported
                throw new IllegalStateException(e);
            }
        }
        return form.toString();
    }

    private static void append(StringBuilder form, String key, String value) throws IOException {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.size() == 0 ? null : bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void deliver(int statusCode, String body) {
        dismissProgress();
        processRestClientResult(statusCode, body);
    }

    /**
     * Called on the main thread with the answer: keeps it when {@link #cacheResult(Integer)} says
     * so, then calls {@link #handleRestClientResult(int, String)}.
     */
    public void processRestClientResult(int statusCode, String body) {
        if (cacheResult(statusCode)) {
            cachedStatus = statusCode;
            cachedBody = body;
        }
        handleRestClientResult(statusCode, body);
    }

    /**
     * Reads an error body as that type. A body that is not JSON (such as a proxy's HTML error
     * page) reads as null, like a missing one, so the caller's handling of that case applies.
     */
    protected static <T> T parseErrorBody(String body, Class<T> type) {
        try {
            return new Gson().fromJson(body, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The generic error handling: 401 asks the member to sign in again, anything else shows a
     * general error dialog.
     */
    public void handleRestClientError(int statusCode, String body) {
        LogUtil.i(LOG_TAG, "request failed with status " + statusCode);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (statusCode == 401 && activity instanceof BaseApplicationFragmentActivity) {
            ((BaseApplicationFragmentActivity) activity).requestLogin(true);
        } else {
            CustomAlertDialogFragment.showSimpleDialog(activity, ERROR_DIALOG_TAG, R.string.error_general_message);
        }
    }

    /**
     * Shows a one-button dialog with a title and a message.
     */
    protected void showCustomErrorDialog(FragmentActivity activity, String title, String message) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(message, R.string.misc_ok, true);
        params.setTitleText(title);
        CustomAlertDialogFragment.showDialog(activity, ERROR_DIALOG_TAG, params, null);
    }

    private void showProgress() {
        Activity activity = getActivity();
        if (activity != null && progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(activity.getString(R.string.progress_loading));
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
