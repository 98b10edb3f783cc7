/*
 * Collects a user name and code and checks them against the nature service. On success it records
 * the login through UserHelper and finishes the hosting activity with RESULT_OK. While the request
 * runs, the input area is hidden and the status view shows a spinner. A failure shows an error
 * dialog and brings the input back. Two more buttons open account creation and password recovery
 * pages, whose URLs come from string resources, in a browser.
 */
package com.obnefen.naturbasen.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.DialogHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.helper.VersionHelper;
import com.obnefen.naturbasen.network.NatureCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment for login input and login process.
 */
public class LoginFragment extends NaturBaseFragment
{
    // *********************************************************************************************
    // INSTANCE
    // *********************************************************************************************

    public static String TAG = LoginFragment.class.getName();

    /**
     * Holds the input fields; it is hidden while a login request runs.
     */
    private View inputWrapper;

    private EditText userNameInput;

    private EditText codeInput;

    /**
     * Create a new LoginFragment.
     */
    public static LoginFragment newInstance()
    {
        return new LoginFragment();
    }

    // *********************************************************************************************
    // LIFECYCLE
    // *********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initStatusView(rootView);
        inputWrapper = rootView.findViewById(R.id.fragment_login_input_wrapper);
        userNameInput = rootView.findViewById(R.id.fragment_login_user_name_input);
        codeInput = rootView.findViewById(R.id.fragment_login_user_code_input);

        final Button loginButton = rootView.findViewById(R.id.fragment_login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkLogin();
            }
        });

        final Button createProfileButton = rootView.findViewById(R.id.fragment_login_create_profile_button);
        createProfileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goToUrl(getString(R.string.server_login_create_url));
            }
        });

        final Button forgotPasswordButton = rootView.findViewById(R.id.fragment_login_forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goToUrl(getString(R.string.server_login_forgot_url));
            }
        });


        // Debug builds prefill both fields from string resources.
        if (VersionHelper.isDebugBuild())
        {
            userNameInput.setText(R.string.dummy_u);
            codeInput.setText(R.string.dummy_p);
        }

        final TextView helpTextView = rootView.findViewById(R.id.fragment_login_help_text);
        // Turns web addresses, email addresses and phone numbers in the help text into tappable
        // links.
        Linkify.addLinks(helpTextView, Linkify.ALL);

        // The screen starts with the input area shown and no spinner.
        hideProgress(inputWrapper);
        return rootView;
    }

    /**
     * Hides the given view and shows a progress spinner with the given loading text.
     */
    @Override protected void showProgress(int loadingTextRSRC, View toHide)
    {
        // INVISIBLE keeps the input's space in the layout, so the screen does not shift while the
        // spinner shows.
        toHide.setVisibility(View.INVISIBLE);
        getStatusView().showProgressSpinner(loadingTextRSRC);
    }

    /**
     * Any text counts as input, even spaces, because length is tested without trimming. If either
     * field is empty, a dialog is shown and no request is sent.
     */
    private void checkLogin()
    {
        // No user input.
        if (userNameInput.getText().toString().length() <= 0 || codeInput.getText().toString().length() <= 0)
        {
            DialogHelper.showOKDialog(getActivity(),
                    getString(R.string.login_error_title),
                    getString(R.string.login_error_no_input));
            return;
        }

        // Show loading and check server login.
        showProgress(R.string.login_loading, inputWrapper);
        // The header is built once and captured, so the value stored on success is exactly the one
        // the server accepted.
        final String auth = UserHelper.getInstance().buildAuthHeader(userNameInput.getText().toString(), codeInput.getText().toString());

        // The call is asynchronous. Both success and failure return at once when the activity is
        // gone or finishing, because a dialog or a result would have nowhere to go.
        NaturApplication.getInstance().getNatureService().checkLogin(auth,
                new NatureCallback<String>()
                {
                    @Override
                    public void success(String username, Response response)
                    {
                        // The activity is null or in the process of
                        // finishing.
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        // If the user is able to check the access to Nature
                        // Service with the provided authentication credentials
                        // it is correct, and we can safely conclude the
                        // authentication check.
                        UserHelper.getInstance().login(auth, username);

                        // Records the time of this check after the credentials are stored.
                        UserHelper.getInstance().setLastLoginCheck();

                        // Finish the activity with success.
                        getActivity().setResult(Activity.RESULT_OK);
                        // RESULT_OK tells the activity that started the login that it succeeded.
                        getActivity().finish();
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        // The activity is null or in the process of
                        // finishing.
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        // Show error message.

                        if (error.getResponse() != null && error.getResponse().getStatus() == 464)
                        {
                            // Server status 464 gets the not-confirmed message. Any other status,
                            // or a failure with no response such as a network error, gets the
                            // general message.
                            DialogHelper.showOKDialog(getActivity(),
                                    getString(R.string.login_error_title),
                                    getString(R.string.login_error_text_not_confirmed));
                        }
                        else
                        {
                            DialogHelper.showOKDialog(getActivity(),
                                    getString(R.string.login_error_title),
                                    getString(R.string.login_error_text));

                        }
                        // Brings the input back after the dialog is shown, so the user can try
                        // again.
                        hideProgress(inputWrapper);
                    }
                });
    }

    private void goToUrl(String url)
    {
        // startActivity throws ActivityNotFoundException when no app can open the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
