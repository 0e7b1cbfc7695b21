/*
 * Second sign-up step: the user picks a school course and a country, and a valid choice is passed
 * to the host activity together with a currency derived from the country. The country spinner
 * starts on the device's country, and update() puts the name from the first step into the title.
 */
package com.norreto.sswing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.activity.NewLoginActivity;
import com.norreto.sswing.activity.PerfilActivity;
import com.norreto.sswing.adapter.PaisesAdapter;
import com.norreto.sswing.adapter.SpinnerHintAdapter;
import com.norreto.sswing.utils.Utils;
import com.sos.escolar.R;

import java.util.HashMap;

public class Registro2Fragment extends NewLoginActivity.LoginFragment implements View.OnClickListener {

	private static final String TAG = "Registro2Fragment";

	private String pais;

	TextView txTituloEmpezar;

	Button btSiguiente;

	private TextView txCurso;
	private Spinner spCurso;
	private Spinner spPais;
	private SpinnerHintAdapter cursosAdapter;
	private PaisesAdapter paisesAdapter;

	/**
	 * Set in onAttach() and cleared in onDetach(); registrar() and update() use it to reach the
	 * host.
	 */
	private NewLoginActivity loginActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_registro2, container, false);

		txTituloEmpezar = (TextView)rootView.findViewById(R.id.act_login_txTituloEmpezar);
		btSiguiente = (Button)rootView.findViewById(R.id.act_login_btSiguiente);
		btSiguiente.setOnClickListener(this);

		txCurso = (TextView) rootView.findViewById(R.id.act_login_txCurso);
		String[] items = getResources().getStringArray(R.array.cursos);

		cursosAdapter = new SpinnerHintAdapter<String>(getContext(), items);
		spCurso = (Spinner)rootView.findViewById(R.id.act_login_spCurso);
		spCurso.setAdapter(cursosAdapter);

		paisesAdapter = new PaisesAdapter(getString(R.string.perfil_pais));

		spPais = (Spinner)rootView.findViewById(R.id.act_login_spPais);
		spPais.setAdapter(paisesAdapter);

		// Preselects the device's country, using the position that the adapter's own indexOf()
		// returns.
		String pais = Utils.getCountry(getActivity());
		int posPais = paisesAdapter.indexOf(pais);
		spPais.setSelection(posPais);

		showProgress(false);

		return rootView;
	}

	/**
	 * Throws a RuntimeException when hosted by any other activity, because the calls below need
	 * NewLoginActivity.
	 */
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
			case R.id.act_login_spCurso:
				AndroidUtils.ocultarTeclado(getActivity());
				break;
		}
	}

	/**
	 * Checks the course and, only if it is set, logs the course event and sends currency, country
	 * and course to the host.
	 */
	private void registrar() {
		pais = null;
		String curso = null;
		// The spinner position itself is sent as the course id, and position 0 counts as missing.
		// Example: the third entry, at position 2, is sent as "2".
		Integer cursoId = spCurso.getSelectedItemPosition();
		View focusView = null;
		boolean cancel = false;

		if (cursoId > 0) {
			curso = Integer.toString(cursoId);
		}

		if (CoreUtils.empty(curso)) {
			txCurso.setError(getString(R.string.error_field_required));
			focusView = spCurso;
			cancel = true;
		}

		int posPais = spPais.getSelectedItemPosition();
		// getSelectedItemPosition() returns a negative value when nothing is selected, which
		// leaves pais null.
		if (posPais >= 0) {
			pais = paisesAdapter.getItem(posPais);
		}

		if (cancel) {
			// There was an error; focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			PerfilActivity.sendLevelCourseEvent(getContext(), cursoId);
			// "EUR" is the default currency passed to the helper along with the country.
			String currencyCode = AndroidUtils.getCurrencyCode(pais, "EUR");

			HashMap<String, String> additionalData = new HashMap<String, String>();
			additionalData.put("currency", currencyCode);
			additionalData.put("pais", pais);
			additionalData.put("scolar_course", curso);

			loginActivity.goNextPage(additionalData);
		}
	}

	/**
	 * Does nothing, so this step never locks its controls while the host works.
	 */
	@Override
	public void showProgress(boolean show) {
	}

	@Override
	public void showProgress(int message) {
	}

	@Override
	public void update() {
		// Reads profileData without a null check, so the host must have filled it before calling
		// update().
		txTituloEmpezar.setText(getString(R.string.login_empezar, CoreUtils.safeString(loginActivity.profileData.get("nombre"))));
	}

	@Override
	protected String getChildTag() {
		return Registro2Fragment.TAG;
	}
}
