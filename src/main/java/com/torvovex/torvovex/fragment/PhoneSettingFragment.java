/*
 * Shows a profile form where the user picks an avatar from the gallery or the camera and types a
 * nickname, then uploads both. The uploads are chained: the image goes first, and the nickname is
 * sent only after the image is accepted. Each accepted step writes its field onto the shared
 * TorvoVexApplication.user and persists it with setUser. The activity closes only when both steps
 * succeed. Any failure shows a tip and re-enables the form, so a retry sends the image again as
 * well.
 */
package com.torvovex.torvovex.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.UserHeadResponse;
import com.torvovex.www.R;

public class PhoneSettingFragment extends Fragment
	implements View.OnClickListener {

	private ImageView avatarView;
	private EditText nameInput;
	private Button updateButton;
	private TextView tipView;

	/**
	 * The picked image, null until a pick succeeds; submitting requires it.
	 */
	private Bitmap avatarBitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_phone_setting,
			container, false);

		rootView.findViewById(R.id.navigation)
			.setOnClickListener(this);

		updateButton = (Button) rootView.findViewById(R.id.fragment_phone_setting_update);
		updateButton.setOnClickListener(this);

		avatarView = (ImageView) rootView.findViewById(R.id.fragment_phone_setting_image);
		avatarView.setOnClickListener(this);

		nameInput = (EditText) rootView.findViewById(R.id.fragment_phone_setting_name);

		tipView = (TextView) rootView.findViewById(R.id.fragment_phone_setting_tip);

		return rootView;
	}

	private void setFormDisabled(boolean disabled) {

		avatarView.setEnabled(!disabled);
		nameInput.setEnabled(!disabled);
		updateButton.setEnabled(!disabled);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// requestCode and resultCode are not checked, so the source is inferred from the intent
		// alone. A null intent leaves the current avatar unchanged.
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				try {
					// A gallery pick returns a content URI, which is decoded at full size here. If
					// decoding throws, the exception is printed and the previous bitmap is kept.
					avatarBitmap = MediaStore.Images.Media.getBitmap(
						getActivity().getContentResolver(), uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// A camera capture without an output URI returns only a small bitmap in the
					// "data" extra.
					avatarBitmap = (Bitmap) bundle.get("data");
				}
			}

			if (avatarBitmap != null)
				avatarView.setImageBitmap(avatarBitmap);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.fragment_phone_setting_image:

				// Position 0 opens the gallery with request code 0, and any other position opens
				// the camera with request code 1.
				final String[] items = new String[] { "从相册选择", "拍照" };
				final ActionSheetDialog dialog = new ActionSheetDialog(getActivity(), items, null);

				dialog.isTitleShow(false).show();

				dialog.setOnOperItemClickL(new OnOperItemClickL() {

					@Override
					public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = null;

						if (position == 0) {
							intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, 0);
						} else {
							intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, 1);
						}

						dialog.dismiss();
					}
				});
				break;

			case R.id.fragment_phone_setting_update:

				final String nickname = nameInput.getText().toString();

				// Both an avatar and a non-empty nickname are required before anything is sent.
				if (avatarBitmap == null || nickname.length() == 0) {
					tipView.setText("请完善资料后再提交");
					break;
				}

				// length() counts UTF-16 units, so a character outside the Basic Multilingual
				// Plane counts as two toward the 30.
				if (nickname.length() > 30) {
					tipView.setText("昵称不超过30个字符");
					break;
				}

				// Disabling the form here stops a second submit while the chained requests are in
				// flight.
				setFormDisabled(true);

				ApiManager.changeUserImage(avatarBitmap,
					new JsonResponseHandler<UserHeadResponse>(UserHeadResponse.class) {

						@Override
						public void onSuccess(int statusCode, UserHeadResponse response) {

							if (response.isOk()) {
								// The new image URL is persisted at once. If the nickname step
								// then fails, the stored user keeps the new image but not the new
								// name.
								TorvoVexApplication.user.setHeadImageUrl(response.getHeadImageUrl());
								TorvoVexApplication.setUser(TorvoVexApplication.user);

								// nickname is final so this nested callback can write the same
								// text that was validated.
								ApiManager.changeUserName(nickname,
									new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

										@Override
										public void onSuccess(int statusCode, BaseResponse baseResponse) {

											if (baseResponse.isOk()) {
												TorvoVexApplication.user.setNickname(nickname);
												TorvoVexApplication.setUser(TorvoVexApplication.user);

												getActivity().finish();
												getActivity().overridePendingTransition(R.anim.none,
													R.anim.dismess_out);
											} else {
												tipView.setText("提交失败");
												setFormDisabled(false);
											}
										}

										@Override
										public void onFailure(int statusCode, Throwable error) {

											tipView.setText("提交失败");
											setFormDisabled(false);
										}
									});
							} else {
								tipView.setText("提交失败");
								setFormDisabled(false);
							}
						}

						@Override
						public void onFailure(int statusCode, Throwable error) {

							tipView.setText("提交失败");
							setFormDisabled(false);
						}
					});
				break;

			// Closing here keeps whatever user login already stored, without the avatar or name
			// entered on this form.
			case R.id.navigation_right_button:
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.none,
					R.anim.dismess_out);
				break;
		}
	}
}
