/*
 * Runs a phone-number login form with two actions: requesting a verification code, and logging in
 * with the phone number and that code. The code button is locked by a countdown that countdownTask
 * drives through the Handler, re-posting itself each second. The start time of each countdown is
 * saved in preferences under "lastGetCodeTime", so a recreated view resumes the remaining wait
 * instead of unlocking early. After login, a user with a nickname is stored. If that user also has
 * a head image the activity closes; otherwise PhoneSettingFragment replaces this fragment so the
 * profile can be completed.
 */
package com.torvovex.torvovex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.UserInfo;
import com.torvovex.www.R;

import java.util.Date;

public class PhoneLoginFragment extends Fragment
	implements View.OnClickListener, TextWatcher {

	private Button loginButton;
	private Button codeButton;
	private EditText phoneInput;
	private EditText codeInput;
	private TextView tipView;

	/**
	 * Resend lockout in seconds; it also caps the wait computed when a countdown is resumed from
	 * the saved time.
	 */
	private static int CODE_WAIT_SECONDS = 60;
	private Handler handler = new Handler();
	/**
	 * Seconds still to show. The task decrements it after displaying it, and onFailure sets it to
	 * 0 to end a running countdown on the next tick.
	 */
	private long countdown;
	/**
	 * Each tick either shows the remaining seconds and schedules itself one second later, or
	 * restores the idle label and stops posting. Example: starting at 2, ticks show 2 and 1, then
	 * the third tick resets the button and leaves countdown at -1.
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {

			if (countdown > 0) {
				codeButton.setEnabled(false);
				codeButton.setText(countdown + "秒后可重发");
				handler.postDelayed(countdownTask, 1000);
			} else {
				codeButton.setText("获取验证码");
				// After the lock ends, the button is enabled only if the phone field already holds
				// exactly 11 characters.
				codeButton
					.setEnabled(phoneInput.getText().length() == 11 ?
						true : false);
			}

			// Decrementing after display means the reset tick leaves countdown negative, and no
			// further post is made from that branch.
			countdown--;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View rootView = inflater.inflate(
			R.layout.fragment_phone_login, container, false);
		rootView.findViewById(R.id.navigation)
			.setOnClickListener(this);

		loginButton = (Button) rootView.findViewById(R.id.fragment_phone_login_login);
		loginButton.setOnClickListener(this);

		codeButton = (Button) rootView.findViewById(R.id.fragment_phone_login_code_button);
		codeButton.setOnClickListener(this);

		phoneInput = (EditText) rootView.findViewById(R.id.fragment_phone_login_number);
		phoneInput.addTextChangedListener(this);

		codeInput = (EditText) rootView.findViewById(R.id.fragment_phone_login_code);
		tipView = (TextView) rootView.findViewById(R.id.fragment_phone_login_tip);

		// Passing 0 resumes from the saved time. With nothing saved, the default of 0 makes the
		// wait far negative, so it clamps to 0 and the first tick just resets the button.
		startCountdown(0);

		return rootView;
	}

	private void setFormDisabled(boolean disabled) {

		phoneInput.setEnabled(!disabled);
		codeInput.setEnabled(!disabled);
		loginButton.setEnabled(!disabled);
	}

	public void startCountdown(int seconds) {

		long lastGetCodeTime = TorvoVexApplication.preferences.getLong("lastGetCodeTime", 0);
		long currentTime = new Date().getTime();
		// Whole seconds elapsed since the last request are subtracted from the lockout; integer
		// division drops any partial second.
		long wait = CODE_WAIT_SECONDS - (currentTime - lastGetCodeTime) / 1000;

		// A value of 0 resumes the saved countdown, and any other value starts a fresh one.
		// Example: a code requested 45 s ago gives wait 15, so the ticks show 15 down to 1. The
		// upper clamp covers a saved time later than the current clock.
		countdown = seconds == 0 ? Math.min(Math.max(wait, 0), CODE_WAIT_SECONDS) : seconds;

		handler.post(countdownTask);

		// Only a fresh countdown records the time, so resuming never pushes the saved start
		// forward.
		if (seconds != 0)
			TorvoVexApplication.preferences.edit()
				.putLong("lastGetCodeTime", currentTime)
				.commit();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Any edit to the phone number clears the previous error tip.
		tipView.setText("");
	}

	@Override
	public void afterTextChanged(Editable s) {

		// The button is enabled only with an 11-character number while the idle label is showing.
		// That label is what tells this method no countdown is running, so it must match the text
		// set in countdownTask.
		codeButton.setEnabled(
			s.length() == 11 && codeButton.getText().equals("获取验证码") ?
				true : false);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.fragment_phone_login_code_button:

				// The countdown starts before the request, so the button locks at once; a failed
				// request ends it.
				startCountdown(CODE_WAIT_SECONDS);

				ApiManager.getMobileLoginCode(phoneInput.getText().toString(),
					new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

						@Override
						public void onSuccess(int statusCode, BaseResponse response) {

							// A rejected request shows a tip but leaves the countdown running.
							if (!response.isOk())
								tipView.setText("获取验证码失败, 请检查您的手机号");
						}

						@Override
						public void onFailure(int statusCode, Throwable error) {

							// A status code of -1 is treated as a network failure and gets an
							// extra hint.
							tipView.setText("获取验证码失败" +
								(statusCode == -1 ? ",请检查您的网络" : ""));
							// Zeroing the countdown sends the next tick to the reset branch.
							// Removing the saved time stops a recreated view from resuming a
							// lockout for a request that failed.
							countdown = 0;
							TorvoVexApplication.preferences.edit()
								.remove("lastGetCodeTime")
								.commit();
						}
					});
				break;
			case R.id.fragment_phone_login_login:

				String phone = phoneInput.getText().toString();
				String code = codeInput.getText().toString();

				// This uses the same 11-character rule as the code button; the code itself is only
				// checked for being non-empty.
				if (phone.length() != 11) {
					tipView.setText("手机号无效");
					break;
				}

				if (code.length() == 0) {
					tipView.setText("验证码无效");
					break;
				}

				// The form stays disabled while the request runs. Every failure path re-enables
				// it, and the success paths leave this screen.
				setFormDisabled(true);

				ApiManager.loginWithMobile(phone, code,
					new JsonResponseHandler<UserInfo>(UserInfo.class) {

						@Override
						public void onSuccess(int statusCode, UserInfo userInfo) {

							// A response without a nickname counts as a failed login and
							// re-enables the form.
							if (userInfo.hasNickname()) {

								TorvoVexApplication.setUser(userInfo);

								if (userInfo.hasHeadImageUrl()) {
									getActivity().finish();
									getActivity().overridePendingTransition(R.anim.none,
										R.anim.dismess_out);
								} else {
									// Swaps the profile form into the activity's container so the
									// user can set the missing avatar and nickname.
									getFragmentManager().beginTransaction()
										.setCustomAnimations(R.animator.push_in, R.animator.push_out)
										.replace(R.id.activity_phone_login, new PhoneSettingFragment())
										.commit();
								}
							} else {
								tipView.setText("登录失败");
								setFormDisabled(false);
							}
						}

						@Override
						public void onFailure(int statusCode, Throwable error) {

							tipView.setText("登录失败" +
								(statusCode == -1 ? ",请检查您的网络" : ""));
							setFormDisabled(false);
						}
					});
				break;
			case R.id.navigation_left_button:
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.none,
					R.anim.dismess_out);
				break;
		}
	}
}
