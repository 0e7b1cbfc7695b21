/*
 * Shows the first sign-up form and, when Siguiente is tapped, checks it and hands the values to
 * the host login activity. The form has name, surname, sex, birth date, an optional password pair,
 * and the privacy and parental-consent checkboxes. The host drives the form through update() and
 * showProgress(), which decide whether the password rows are shown and enabled and which names are
 * prefilled. Picking a birth date shows the consent box for users under 14, and checkFields() then
 * requires it. The privacy link is rebuilt so that a tap downloads the policy and shows it in a
 * dialog instead of following the URL.
 */
package com.norreto.sswing.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.PrivacyPolicy;
import com.norreto.sswing.Constantes;
import com.norreto.sswing.activity.NewLoginActivity;
import com.norreto.sswing.adapter.SpinnerHintAdapter;
import com.norreto.sswing.task.GetPrivacyPolicy;
import com.norreto.sswing.view.PickDateView;
import com.sos.escolar.R;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Besides its host role, it listens for its own Siguiente button and for the date chosen in the
 * PickDateView.
 */
public class Registro1Fragment extends NewLoginActivity.LoginFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	private static final String TAG = "Registro1Fragment";

	/**
	 * checkFields() copies these from the form and registrar() reads them to build the
	 * registration map; sexo stays null unless spinner position 1 or 2 is chosen.
	 */
	private String nombre;
	private String apellido;
	private String sexo;
	private String fechaNacimiento;

	ScrollView rootView;

	TextView txSexo;
	Spinner spSexo;
	ArrayAdapter<String> sexoAdapter;

	EditText txNombre;
	EditText txApellido;

	private CheckBox chConsentimientoPadres;
	private CheckBox chPoliticaPrivacidad;
	private TextView tvPoliticaPrivacidadLink;

	PickDateView pickDateView;

	EditText txPassword;
	EditText txPasswordRep;

	private View lyPassword;
	/**
	 * checkPasswords() reads these from the fields; when both password rows are hidden they are
	 * not read and keep their earlier values.
	 */
	private String password;
	private View lyPasswordRep;
	private String passwordRep;

	TextView lbInfo;

	Button btSiguiente;

	/**
	 * Every policy-link tap uses this one field, and onDestroy() dismisses it.
	 */
	ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		rootView = (ScrollView) inflater.inflate(R.layout.fragment_registro, container, false);

		lbInfo = (TextView)rootView.findViewById(R.id.act_login_lbInfo);
		lyPassword = rootView.findViewById(R.id.lyPassword);
		lyPasswordRep = rootView.findViewById(R.id.lyPasswordRep);
		txPassword = (EditText) rootView.findViewById(R.id.act_login_txPassword);
		txPasswordRep = (EditText) rootView.findViewById(R.id.act_login_txRepeatPassword);

		//Cuando se abre el teclado se hace scroll para que se vea la opción escogida
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View view, boolean hasFocus) {
				// Posting defers the scroll until the focus change and any keyboard-driven
				// relayout have been handled; any exception during the scroll is ignored.
				rootView.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Scrolls to the bottom of the field's parent plus 16 dp. Example: a
							// parent bottom at 800 px with a density factor of 2 scrolls to 832
							// px.
							int posY = ((View)view.getParent()).getBottom() + AndroidUtils.dpToPixels(getContext(), 16);
							rootView.smoothScrollTo(0, posY);
						} catch (Exception e) {
						}
					}
				});
			}
		};

		txNombre = (EditText) rootView.findViewById(R.id.act_login_nombre);
		txNombre.setOnFocusChangeListener(focusListener);

		txApellido = (EditText) rootView.findViewById(R.id.act_login_apellido);
		txApellido.setOnFocusChangeListener(focusListener);
		txApellido.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// IME_NULL covers the Enter key; both it and Next move focus to the sex spinner
				// and hide the keyboard, because the spinner takes no typed input.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT) {
					txApellido.clearFocus();
					spSexo.requestFocus();
					AndroidUtils.ocultarTeclado(getActivity());
					return true;
				}
				return false;
			}
		});

		txSexo = (TextView) rootView.findViewById(R.id.act_login_txSexo);
		String[] items = getResources().getStringArray(R.array.sexos);

		// checkFields() treats position 0 of this spinner as no selection.
		sexoAdapter = new SpinnerHintAdapter<String>(getContext(), items);
		spSexo = (Spinner) rootView.findViewById(R.id.act_login_spSexo);
		spSexo.setFocusable(true);
		spSexo.setAdapter(sexoAdapter);

		pickDateView = new PickDateView(getActivity(), rootView.findViewById(R.id.act_login_lyPickDate));
		pickDateView.setOnDateSetListener(this);

		//Consentimiento padres
		chConsentimientoPadres = (CheckBox) rootView.findViewById(R.id.chConsentimientoPadres);
		// Hidden until onDateSet() finds the user is under 14; checkFields() only requires it
		// while it is visible.
		chConsentimientoPadres.setVisibility(View.GONE);

		//Política privacidad
		chPoliticaPrivacidad = (CheckBox) rootView.findViewById(R.id.chPoliticaPrivacidad);

		String url = getString(R.string.url_privacidad);
		// The anchor wraps only the second string, so parsing yields one URLSpan over that text,
		// which setTextViewHTML() then replaces.
		String linkHtml = getString(R.string.acepto_privacidad_1) + " <a href=\"" + url + "\">" + getString(R.string.acepto_privacidad_2) + "</a>";

		tvPoliticaPrivacidadLink = (TextView) rootView.findViewById(R.id.tvPoliticaPrivacidadLink);
		tvPoliticaPrivacidadLink.setText(AndroidUtils.fromHtml(linkHtml));

		// Overwrites the text set just above with the same HTML, this time with a link span that
		// runs the policy download, and turns on link taps.
		setTextViewHTML(tvPoliticaPrivacidadLink, linkHtml);

		btSiguiente = (Button)rootView.findViewById(R.id.act_login_btSiguiente);
		btSiguiente.setOnClickListener(this);

		return rootView;
	}

	/**
	 * Swaps one URLSpan for a ClickableSpan over the same start, end and flags. A tap runs
	 * GetPrivacyPolicy, showing a progress dialog during the request and then either the policy
	 * title and content in a scrollable HTML dialog or the error message.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				new GetPrivacyPolicy(context, new SOSTaskListener<Resultado<PrivacyPolicy>>() {
					@Override
					public void onPreExecute() {
						// Dismisses a dialog left from an earlier tap before the shared field is
						// pointed at the new one.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						// The dialog is indeterminate and not cancelable, so it stays until
						// onPostExecute or onDestroy dismisses it.
						progressDialog = ProgressDialog.show(context
								, null
								, "Cargando...", true, false);
					}

					@Override
					public void onPostExecute(Resultado<PrivacyPolicy> resultado) {
						progressDialog.dismiss();
						if (resultado.getExito()) {
							PrivacyPolicy respuesta = resultado.respuesta;

							AndroidUtils.mostrarMensajeScrollHtml(context
									, CoreUtils.safeString(respuesta.title)
									, CoreUtils.safeString(respuesta.content)
									, null);
						} else {
							AndroidUtils.mostrarError(context, resultado.msgError);
						}
					}
				}).execute();
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		// Removing the URLSpan leaves the new span as the only clickable one over that text, so
		// LinkMovementMethod runs the policy fetch rather than opening the URL.
		strBuilder.removeSpan(span);
	}

	protected void setTextViewHTML(TextView text, String html)
	{
		// Every URLSpan in the parsed text is replaced in turn; text with no links is shown as
		// parsed.
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Moves the chosen birth date forward 14 years and compares it with now; if that date is still
	 * ahead, the user is under 14 and the consent box appears. Example: a birth date 13 years ago
	 * becomes one year in the future, so the box shows. On the 14th birthday the shifted date
	 * carries a time taken just before hoy, so it is not after hoy and the box hides.
	 */
	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
		// Menores de 14 años necesitan el consentimiento de los padres
		Date fecha = null;
		Calendar calendar = Calendar.getInstance();
		calendar.set(year + 14, monthOfYear, dayOfMonth);
		fecha = calendar.getTime();

		Date hoy = Calendar.getInstance().getTime();

		if (fecha.after(hoy)) {
			chConsentimientoPadres.setVisibility(View.VISIBLE);
		} else {
			chConsentimientoPadres.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		// Drops the reference to the host so it is not used after detach.
		loginActivity = null;
	}

	@Override
	public void onDestroy() {
		// Closes a dialog still open from a policy request so it does not outlive the fragment's
		// window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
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

	/**
	 * Returns true without reading the fields when both password rows are hidden, which update()
	 * does in profile-completion mode. Otherwise the mismatch is checked before validity, so when
	 * both fail, focus goes to the password field.
	 */
	private boolean checkPasswords() {
		if (lyPassword.getVisibility() == View.GONE && lyPasswordRep.getVisibility() == View.GONE) {
			return true;
		}

		txPassword.setError(null);
		txPasswordRep.setError(null);

		password = txPassword.getText().toString();
		passwordRep = txPasswordRep.getText().toString();

		EditText focusView = null;
		boolean cancel = false;

		if (!password.equals(passwordRep)) {
			txPasswordRep.setError(getString(R.string.error_invalid_pass_repeat));
			focusView = txPasswordRep;
			cancel = true;
		}

		// Rejects an empty password as well as any value that CoreUtils.isPasswordValid() refuses.
		if (TextUtils.isEmpty(password) || !CoreUtils.isPasswordValid(password)) {
			txPassword.setError(getString(R.string.error_invalid_pass));
			focusView = txPassword;
			cancel = true;
		}

		if (cancel) {
			// There was an error; focus the first
			// form field with an error.
			focusView.requestFocus();
		}

		return !cancel;
	}

	/**
	 * Fills nombre, apellido, sexo and fechaNacimiento from the form and flags every missing or
	 * invalid field in one pass. The checks run from the bottom of the form to the top, so each
	 * later failure overwrites focusView and focus lands on the topmost field in error.
	 */
	private boolean checkFields() {
		//Reset errors
		txNombre.setError(null);
		txApellido.setError(null);
		txSexo.setError(null);
		pickDateView.setError(null);
		chConsentimientoPadres.setError(null);
		tvPoliticaPrivacidadLink.setError(null);

		nombre = txNombre.getText().toString();
		apellido = txApellido.getText().toString();
		// Cleared so that a value from a previous submission cannot survive when no option is
		// selected.
		sexo = null;
		fechaNacimiento = pickDateView.getDateText();

		boolean cancel = false;
		View focusView = null;

		//Check Política de privacidad
		if (!chPoliticaPrivacidad.isChecked()) {
			tvPoliticaPrivacidadLink.setError(getString(R.string.error_field_politica_privacidad));
			focusView = tvPoliticaPrivacidadLink;
			cancel = true;
		}

		// The consent check applies only while onDateSet() has made the box visible.
		if (chConsentimientoPadres.getVisibility() == View.VISIBLE) {
			if (!chConsentimientoPadres.isChecked()) {
				chConsentimientoPadres.setError(getString(R.string.error_field_padres));
				focusView = chConsentimientoPadres;
				cancel = true;
			}
		}

		//fechaNacimiento
		if (CoreUtils.empty(fechaNacimiento)) {
			pickDateView.setError(getString(R.string.error_field_required));
			focusView = pickDateView.getTextView();
			cancel = true;
		} else {
			// A non-empty date must also parse with the birth-date format constant.
			if (!CoreUtils.isDateValid(fechaNacimiento, Constantes.DATE_FORMAT_FECHA_NACIMIENTO)) {
				pickDateView.setError(getString(R.string.error_invalid_date));
				focusView = pickDateView.getTextView();
				cancel = true;
			}
		}

		//Sexo
		int posSexo = spSexo.getSelectedItemPosition();
		// Spinner position 1 maps to "hombre" and position 2 to "mujer"; position 0 counts as
		// unselected.
		if (posSexo == 1) {
			sexo = "hombre";
		}
		if (posSexo == 2) {
			sexo = "mujer";
		}

		if (posSexo == 0) {
			// Spinner has no setError, so the error is shown on its label while focus goes to the
			// spinner.
			txSexo.setError(getString(R.string.error_field_required));
			focusView = spSexo;
			cancel = true;
		}

		// Check for a valid apellido.
		if (CoreUtils.empty(apellido)) {
			txApellido.setError(getString(R.string.error_field_required));
			focusView = txApellido;
			cancel = true;
		}

		// Check for a valid nombre.
		if (CoreUtils.empty(nombre)) {
			txNombre.setError(getString(R.string.error_field_required));
			focusView = txNombre;
			cancel = true;
		}

		if (cancel) {
			// There was an error; focus the first
			// form field with an error.
			focusView.requestFocus();
		}

		return !cancel;
	}

	/**
	 * Passwords are checked first; if they fail, checkFields() does not run, and the other field
	 * errors only appear on a later tap.
	 */
	private void registrar() {
		if (!checkPasswords()) {
			return;
		}

		if (!checkFields()) {
			return;
		}

		// By this point sexo is "hombre" or "mujer", because checkFields() rejects position 0.
		HashMap<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("nombre", nombre);
		additionalData.put("apellidos", apellido);
		additionalData.put("sexo", sexo);
		additionalData.put("fechaNacimiento", fechaNacimiento);

		loginActivity.startRegister(password, additionalData);
	}

	@Override
	public void showProgress(int message) {
	}

	/**
	 * Only the password fields are locked while the host reports progress; the rest of the form
	 * stays editable.
	 */
	@Override
	public void showProgress(boolean show) {
		txPassword.setEnabled(!show);
		txPasswordRep.setEnabled(!show);
	}

	/**
	 * Brings the form in line with the host's state. It locks the password fields while a
	 * registration runs, hides the password rows in profile-completion mode, and shows the host's
	 * email in bold in the info text. It also prefills name and surname from profileData, or
	 * clears them when there is none.
	 */
	@Override
	public void update() {
		boolean show = loginActivity.isRegistering();
		txPassword.setEnabled(!show);
		txPasswordRep.setEnabled(!show);

		// Hiding these rows is what makes checkPasswords() skip its checks; nothing in this class
		// shows them again.
		if (loginActivity.completarDatosPerfil) {
			lyPassword.setVisibility(View.GONE);
			lyPasswordRep.setVisibility(View.GONE);
		}

		lbInfo.setText(AndroidUtils.fromHtml(
				getResources().getString(R.string.info_nueva_cuenta, "<b>" + loginActivity.email + "</b>")
		));
		if (loginActivity.profileData != null) {
			txNombre.setText(CoreUtils.safeString(loginActivity.profileData.get("nombre")));
			txApellido.setText(CoreUtils.safeString(loginActivity.profileData.get("apellidos")));
		} else {
			txNombre.setText("");
			txApellido.setText("");
		}
	}

	@Override
	protected String getChildTag() {
		return Registro1Fragment.TAG;
	}
}
