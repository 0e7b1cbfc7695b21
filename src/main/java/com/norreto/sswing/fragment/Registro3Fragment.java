/*
 * Last sign-up step: the user ticks areas of interest and may type others, and Siguiente sends
 * them to the host as a string map to finish the profile. The host then reports progress through
 * showProgress(), which swaps the button for a loading panel and locks the inputs, but only after
 * this fragment has submitted once.
 */
package com.norreto.sswing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.activity.NewLoginActivity;
import com.sos.escolar.R;

import java.util.HashMap;

public class Registro3Fragment extends NewLoginActivity.LoginFragment implements View.OnClickListener {

	private static final String TAG = "Registro3Fragment";

	TextView txTituloEmpezar;

	Button btSiguiente;

	private CheckBox chMath;
	private CheckBox chPhysics;
	private CheckBox chChemistry;
	private CheckBox chEnglish;
	private CheckBox chFrench;
	private TextView txOthers;

	private NewLoginActivity loginActivity;

	View lyLoading;
	TextView txLoading;

	/**
	 * Stays false until registrar() runs, so progress calls from the host before the user submits
	 * leave the form untouched.
	 */
	boolean allowProgress = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_registro3, container, false);

		txTituloEmpezar = (TextView)rootView.findViewById(R.id.act_login_txTituloEmpezar);

		chMath = (CheckBox) rootView.findViewById(R.id.perfil_area_interest_math);
		chPhysics = (CheckBox) rootView.findViewById(R.id.perfil_area_interest_physics);
		chChemistry = (CheckBox) rootView.findViewById(R.id.perfil_area_interest_chemistry);
		chEnglish = (CheckBox) rootView.findViewById(R.id.perfil_area_interest_english);
		chFrench = (CheckBox) rootView.findViewById(R.id.perfil_area_interest_french);

		txOthers = (TextView) rootView.findViewById(R.id.perfil_area_interest_others);

		btSiguiente = (Button)rootView.findViewById(R.id.act_login_btSiguiente);
		btSiguiente.setOnClickListener(this);

		lyLoading = rootView.findViewById(R.id.act_login_lyLoading);
		txLoading = (TextView) rootView.findViewById(R.id.loading_text);
		// Calls updateLoading() directly, bypassing the allowProgress gate, so the form starts
		// with the button visible and the inputs enabled.
		updateLoading(false);

		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		Log.d(TAG, "onAttach: " + context);
		super.onAttach(context);
		if (context instanceof NewLoginActivity) {
			loginActivity = (NewLoginActivity) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement NewLoginActivity");
		}
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		loginActivity = null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.act_login_btSiguiente:
				AndroidUtils.ocultarTeclado(getActivity());
				registrar();
				break;
		}
	}

	private void registrar() {
		// Each box becomes "true" or "false"; the free-text field is sent as typed, even when
		// empty.
		String math = Boolean.toString(chMath.isChecked());
		String physics = Boolean.toString(chPhysics.isChecked());
		String chemistry = Boolean.toString(chChemistry.isChecked());
		String english = Boolean.toString(chEnglish.isChecked());
		String french = Boolean.toString(chFrench.isChecked());
		String others = txOthers.getText().toString();

		HashMap<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("areas_of_interest-math", math);
		additionalData.put("areas_of_interest-physics", physics);
		additionalData.put("areas_of_interest-chemistry", chemistry);
		additionalData.put("areas_of_interest-english", english);
		additionalData.put("areas_of_interest-french", french);
		additionalData.put("areas_of_interest_others", others);

		// Set before the call so that any progress the host reports during finishProfileData() is
		// shown.
		allowProgress = true;
		loginActivity.finishProfileData(additionalData);
	}

	@Override
	public void showProgress(int message) {
		// setText(int) treats message as a string resource id.
		txLoading.setText(message);
		showProgress(true);
	}

	@Override
	public void showProgress(boolean show) {
		if (!allowProgress) {
			return;
		}

		updateLoading(show);
	}

	private void updateLoading(boolean show) {
		// INVISIBLE keeps the loading panel's space in the layout, while the button is removed
		// with GONE during loading.
		lyLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		if (show) {
			btSiguiente.setVisibility(View.GONE);
		} else {
			btSiguiente.setVisibility(View.VISIBLE);
		}

		chMath.setEnabled(!show);
		chPhysics.setEnabled(!show);
		chChemistry.setEnabled(!show);
		chEnglish.setEnabled(!show);
		chFrench.setEnabled(!show);
		txOthers.setEnabled(!show);
	}

	@Override
	public void update() {
		String nombre = null;
		// Guards against a detached fragment or missing profileData; a null name still goes
		// through CoreUtils.safeString() for the title.
		if (loginActivity != null && loginActivity.profileData != null) {
			nombre = loginActivity.profileData.get("nombre");
		}
		txTituloEmpezar.setText(getString(R.string.login_empezar, CoreUtils.safeString(nombre)));
	}

	@Override
	protected String getChildTag() {
		return Registro3Fragment.TAG;
	}
}
