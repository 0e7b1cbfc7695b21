/*
 * Runs the app's server workflows: registration, post-login setup, profile edits, content sync,
 * subscription plans, push id registration and charges. Each one calls a WebServices method that
 * returns a retrofit Response directly, so the call blocks until the server answers. Results are
 * stored in the local DB or in Preferencias and reported back as a Resultado or a
 * ResultadoSuscripcion. Most methods open their own DB and close it in finally. completarLogin
 * chains several of these steps after a login. checkResponseCookie is the shared gate: a 401 from
 * any checked call closes the session, and the caller stops early.
 */
package com.norreto.sswing;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.android.utils.SOS;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.model.Product;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.model.WizardStepsPlans;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.ChargeUser;
import com.norreto.sos.core.webservices.Contenido;
import com.norreto.sos.core.webservices.Nonce;
import com.norreto.sos.core.webservices.ResultadoSuccess;
import com.norreto.sos.core.webservices.ResultadoUpdateProfileData;
import com.norreto.sos.core.webservices.UserInfo;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.activity.UpdateAppActivity;
import com.norreto.sswing.utils.Utils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.braranex.www.chat.core.LoginUtil;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.networking.IssueAdminNetworking;
import com.braranex.www.chat.networking.IssueNetworking;
import com.sos.escolar.R;
import com.stripe.android.model.Source;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class Procesos {

	private static final String TAG = "Procesos";

	/**
	 * Outcome of the charge methods. ERROR_APP is the starting value, and each branch that
	 * completes replaces it. The other error values separate a server-side refusal, a network
	 * failure, a local exception and an unparseable body.
	 */
	public enum ResultadoSuscripcion {
		PAGO_COMPLETADO,
		ERROR_APP,
		ERROR_SUSCRIPCION,
		ERROR_CONEXION,
		ERROR_APLICACION,
		ERROR_RESPUESTA_SERVIDOR,
	}

	/**
	 * Runs registration in two steps: fetch a nonce, then register with it. The returned cookie is
	 * saved and the user is logged into chat. The outcome is a Resultado that holds either the
	 * cookie or a user-facing error string from resources or from the server.
	 */
	public static Resultado<AuthCookie> registro(Context context, String email, String firstname, String lastname, String password, String googleToken) {
		Resultado<AuthCookie> resultado = new Resultado<>();
		Crashlytics.setUserEmail(email);
		// Only whether a Google token is present reaches the crash report ("***" or empty), never
		// the token itself.
		Crashlytics.setString("GOOGLE_TOKEN", TextUtils.isEmpty(googleToken) ? "" : "***");
		DB db = DB.newInstance(context);
		try {
			Response<Nonce> responseNonce = WebServices.getRegisterNonce();
			if (responseNonce.isSuccess() && responseNonce.body() != null) {
				Nonce nonce = responseNonce.body();
				// An empty nonce stops registration. The server's own error text is preferred;
				// without it, the generic server error resource is returned.
				if (CoreUtils.empty(nonce.nonce)) {
					if (CoreUtils.empty(nonce.error)) {
						Crashlytics.logException(new RuntimeException("Registro Nonce devuelto vacío"));
						return resultado.setError(context.getString(R.string.error_servidor));
					} else {
						Crashlytics.logException(new RuntimeException("Registro Nonce Error: " + nonce.error));
						return resultado.setError(nonce.error);
					}
				}
				// The nonce is added to the crash log only when it differs from this fixed
				// literal.
				if (nonce.nonce.equals("39cd1682f6") == false)
					Crashlytics.log("Nonce: " + nonce.nonce);

				// Builds the display name as first name, a space, then last name; for example
				// "Ana" and "Ruiz" give "Ana Ruiz". It is passed twice to register, in the two
				// positions the call requires.
				String displayname = firstname + " " + lastname;
				Response<AuthCookie> responseCookie = WebServices.register(nonce, displayname, email, displayname, password, firstname, lastname);
				if (responseCookie.isSuccess() && responseCookie.body() != null) {
					AuthCookie cookie = responseCookie.body();
					// A response without a cookie value is a failure. When the body carries an
					// error object, its message is shown; otherwise the generic server error is
					// shown.
					if (CoreUtils.empty(cookie.cookie)) {
						if (cookie.error != null) {
							Crashlytics.logException(new RuntimeException("Registro AuthCookie Error: " + cookie.error + " para usuario: " + email));
							return resultado.setError(cookie.error.message);
						} else {
							Crashlytics.logException(new RuntimeException("Cookie vacía para usuario: " + email));
							return resultado.setError(context.getString(R.string.error_servidor));
						}
					}
					boolean ok = db.authCookie.setAuthCookie(cookie);
					Log.d(TAG, "registro.db.setAuthCookie.correcto: " + ok + " para id: " + cookie.user.id);
					// Chat login runs whether or not the cookie was saved. It uses the password
					// for normal sign-up and the Google token when one was given.
					if (TextUtils.isEmpty(googleToken)) {
						LoginUtil.login(context, email, password);
					} else {
						LoginUtil.loginGoogleToken(context, email, googleToken);
					}

					if (ok) {
						resultado.setRespuesta(cookie);
					} else {
						resultado.setError(context.getString(R.string.error_aplicacion));
					}
				} else {
					resultado.setError(context.getString(R.string.error_conexion));
				}
			} else {
				resultado.setError(context.getString(R.string.error_conexion));
			}
		} catch (MalformedJsonException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "registro", e);
			resultado.setError(context.getString(R.string.error_respuesta_servidor));
		} catch (JsonSyntaxException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "registro", e);
			resultado.setError(context.getString(R.string.error_respuesta_servidor));
		} catch (IOException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "registro", e);
			resultado.setError(context.getString(R.string.error_conexion));
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e(TAG, "registro", e);
			resultado.setError(context.getString(R.string.error_aplicacion));
		} finally {
			db.close();
		}
		return resultado;
	}

	/**
	 * Post-login setup. It enables push notifications, logs into chat, syncs content without the
	 * version check, uploads the push id and loads the subscription plans (cache allowed). These
	 * run one after another on the calling thread. The Resultado values from the sync and the plan
	 * load are discarded.
	 */
	public static void completarLogin(Context context, @NonNull AuthCookie cookie, boolean tooltipLogin) {
		// A null cookie or a cookie without a user is only logged, and setup is skipped entirely.
		if (cookie == null){
			Crashlytics.logException(new RuntimeException("AuthCookie is null"));
			return;
		}
		if (cookie.user == null){
			Crashlytics.logException(new RuntimeException("AuthCookie.user is null"));
			return;
		}
		SwingApp.getPushNotifications(context).setEnabled(true);
		Procesos.updateChatUserInfo(cookie);
		Procesos.sincronizarContenido(context, cookie, false);
		Procesos.updatePushNotificationUserId(context, cookie);
		Procesos.getWizardStepsPlans(context, cookie, false);
	}

	/**
	 * Log into the chat
	 */
	public static void updateChatUserInfo(AuthCookie cookie) {
		// The chat id is derived from the user's email through
		// StringUtil.convertPointToPercentage. Every chat call below uses that same id.
		User user = cookie.user;
		String id = StringUtil.convertPointToPercentage(user.email);
		LoginUtil.User chatUser = new LoginUtil.User(id, user.firstname, Boolean.TRUE);
		// A failed chat login is only logged. The push registration below still runs.
		try {
			LoginUtil.getInstance().on(chatUser);
		} catch (LoginUtil.LoginUtilException e) {
			Crashlytics.logException(e);
		}
		// Tutors register for push on their admin channels; every other user registers as a
		// client.
		if (user.isTutor()) {
			IssueAdminNetworking.pushNotificationAdmin(id, Utils.toChatChannels(user.adminChannels));
		} else {
			IssueNetworking.pushNotificationClient(id);
		}
	}

	/**
	 * Sends the given profile fields with the stored cookie and delegates parsing to
	 * processUpdateProfileDataResponse. I/O failures map to the connection error, and any other
	 * exception maps to the application error.
	 */
	public static Resultado<Boolean> updateProfileData(Context context, Map<String, String> params){
		Resultado<Boolean> resultado = new Resultado<>();
		DB db = DB.newInstance(context);
		try {
			AuthCookie authCookie = db.authCookie.getAuthCookie();
			Response<ResultadoUpdateProfileData> response = WebServices.updateUserProfileData(authCookie, params);
			return processUpdateProfileDataResponse(context, db, response);
		} catch (IOException e) {
			Log.e(TAG, "updateProfileData", e);
			resultado.setError(context.getString(R.string.error_conexion));
		} catch (Exception e){
			Log.e(TAG, "updateProfileData", e);
			resultado.setError(context.getString(R.string.error_aplicacion));
		} finally {
			db.close();
		}
		return resultado;
	}
	
	public static Resultado<Boolean> updateProfileAvatar(Context context, String avatar){
		Resultado<Boolean> resultado = new Resultado<>();
		DB db = DB.newInstance(context);
		try {
			AuthCookie authCookie = db.authCookie.getAuthCookie();
			Response<ResultadoUpdateProfileData> response = WebServices.updateUserProfileAvatar(authCookie, avatar);
			// On a 401 the session is already closed, and this method returns null instead of a
			// Resultado, so callers must handle null.
			if (checkResponseCookie(context, response)) return null;
			
			return processUpdateProfileDataResponse(context, db, response);
		} catch (IOException e) {
			Log.e(TAG, "updateProfileData", e);
			resultado.setError(context.getString(R.string.error_conexion));
		} catch (Exception e){
			Log.e(TAG, "updateProfileData", e);
			resultado.setError(context.getString(R.string.error_aplicacion));
		} finally {
			db.close();
		}
		return resultado;
	}
	
	/**
	 * Copies the server's datosPerfil map into the stored user. The "nombre" and "apellidos" keys
	 * become firstname and lastname, and the whole map is kept as datos_perfil. Success requires
	 * the DB write to succeed. A missing map yields the server's error text, or the generic server
	 * error when that text is empty.
	 */
	private static Resultado<Boolean> processUpdateProfileDataResponse(Context context, DB db, Response<ResultadoUpdateProfileData> response) {
		Resultado<Boolean> resultado = new Resultado<>();
		if (response.isSuccess() && response.body() != null){
			ResultadoUpdateProfileData respuesta = response.body();
			if (respuesta.datosPerfil != null){
				User user = db.user.getUser();
				user.firstname = CoreUtils.safeString(respuesta.datosPerfil.get("nombre"));
				user.lastname = CoreUtils.safeString(respuesta.datosPerfil.get("apellidos"));
				user.datos_perfil = respuesta.datosPerfil;
				boolean ok = db.user.setUser(user);
				if (ok) {
					resultado.setRespuesta(true);
				}else{
					resultado.setError(context.getString(R.string.error_aplicacion));
				}
			}else{
				if (CoreUtils.empty(respuesta.error)){
					resultado.setError(context.getString(R.string.error_servidor));
				}else{
					resultado.setError(respuesta.error);
				}
			}
		}else{
			resultado.setError(context.getString(R.string.error_servidor));
		}
		return resultado;
	}

	/**
	 * Obtiene el contenido de los perfiles de suscripción para utilizarlo en las suscripciones.
	 */
	public static Resultado<WizardStepsPlans> getWizardStepsPlans(Context context, AuthCookie cookie, boolean forzar){
		// Returns the plans from the Preferencias cache unless forzar is set, or unless the cache
		// is missing, has no available plans, or is at least a day old. Otherwise it fetches them
		// with the user's country and currency and saves them back to the cache. Errors here are
		// fixed literal strings, not resources.
		Resultado<WizardStepsPlans> resultado = new Resultado<>();

		Preferencias preferencias = new Preferencias(context);
		WizardStepsPlans datosSuscripcion = null;
		if (forzar == false){
			// comprobamos que ya tenemos los datos guardados en preferencias y que no han expirado
			datosSuscripcion = preferencias.getGson("wizard_steps_plans", WizardStepsPlans.class);

			// comprobamos caducidad
			long ultimoTiempoSincronizacion = preferencias.getTimeUltimaSincTiposSuscripcion();
			// Current time in whole minutes since the epoch. This matches the unit of the stored
			// sync time, so their difference is an age in minutes.
			long minutosActual = ((System.currentTimeMillis() / 1000) / 60);
			long minutos = minutosActual - ultimoTiempoSincronizacion;

			// si no tenemos datos o han expirado volvemos a obtener desde ws
			final long minutosParaVolverASincronizar = 24 * 60;
			// Refresh after 24 * 60 = 1440 minutes. For example, last sync at minute 1000 and now
			// 2440 gives 1440, and 1440 <= 1440 forces a refresh.
			if (datosSuscripcion == null || datosSuscripcion.availablePlans == null || datosSuscripcion.availablePlans.isEmpty()
					|| minutosParaVolverASincronizar <= minutos){
				forzar = true;
			}
		}

		if (forzar) {
			try {
				// Without a valid cookie the method reports an error and makes no request.
				if (cookie == null || cookie.isValid() == false) {
					resultado.setError("No hay información del usuario en la aplicación");
				}else {
					String countryCode = null;
					String currencyCode = null;
					// Country and currency come from the profile when present. The country falls
					// back to Utils.getCountry. The currency falls back to
					// AndroidUtils.getCurrencyCode for that country, with "EUR" as that call's
					// default.
					if (cookie.user.datos_perfil != null) {
						countryCode = cookie.user.datos_perfil.get("pais");
						currencyCode = cookie.user.datos_perfil.get("currency");
					}
					if (CoreUtils.empty(countryCode)){
						countryCode = Utils.getCountry(context);
					}
					Response<WizardStepsPlans> response = WebServices.getWizardStepsPlans(cookie, countryCode,
							CoreUtils.empty(currencyCode) ? AndroidUtils.getCurrencyCode(countryCode, "EUR") : currencyCode);
					if (response.isSuccess() && response.body() != null) {
						// hemos obtenido los datos, los guardamos
						datosSuscripcion = response.body();
						preferencias.setGson("wizard_steps_plans", datosSuscripcion);
						resultado.setRespuesta(datosSuscripcion);
					} else {
						resultado.setError("Error al obtener los planes de suscripción");
					}
				}
			} catch (JsonSyntaxException e) {
				Crashlytics.logException(e);
				Log.e(TAG, "getWizardStepsPlans", e);
				resultado.setError("Respuesta incorrecta del servidor");
			} catch (IOException e) {
				Crashlytics.logException(e);
				Log.e(TAG, "getWizardStepsPlans", e);
				resultado.setError("Error al obtener los planes de suscripción");
			}
		}else{
			resultado.setRespuesta(datosSuscripcion);
		}
		return resultado;
	}

	/**
	 * Descargar el usuario
	 * 
	 * @param context contexto
	 * @return true si está todo bien
	 */
	public static boolean getUserInfo(Context context){
		DB db = null;
		try {
			db = DB.newInstance(context);
			return getUserInfo(context, db);
		} catch (Exception e){
			Log.e(TAG, "getUserInfo", e);
			Crashlytics.logException(e);
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					Log.e(TAG, "getUserInfo", e);
					Crashlytics.logException(e);
				}
			}
		}
		return false;
	}

	/**
	 * Refreshes the stored user from the server with the stored cookie. It returns true only when
	 * the server answered with a body and db.user.setUser saved it. It returns false with no
	 * cookie, on a 401 (the session has already been closed) or on any exception. The caller keeps
	 * ownership of db.
	 */
	public static boolean getUserInfo(Context context, DB db) {
		final String TAG = "Procesos";
		Log.d(TAG, "getUserInfo");
		boolean usuarioActualizado = false;
		try {
			AuthCookie authCookie = db.authCookie.getAuthCookie();
			if (authCookie == null)
				return false;

			Response<UserInfo> response = WebServices.getUserInfo(authCookie);
			if (checkResponseCookie(context, response)) return false;

			if (response.isSuccess() && response.body() != null) {
				UserInfo userInfo = response.body();
				usuarioActualizado = db.user.setUser(userInfo);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e(TAG, "handleActionUpdateUser", e);
		}
		Log.e(TAG, "handleActionUpdateUser.usuarioActualizado: " + usuarioActualizado);
		return usuarioActualizado;
	}

	/**
	 * Used after login. It uploads the push provider's current id only when that id is non-empty,
	 * and there is no previous id to delete.
	 */
	private static void updatePushNotificationUserId(Context context, AuthCookie authCookie){
		try {
			String userId = SwingApp.getPushNotifications(context).getUserId();
			if (CoreUtils.empty(userId) == false) {
				Preferencias preferencias = new Preferencias(context);
				updatePushNotificationUserId(context, authCookie, preferencias, userId, null);
			}
		}catch (Exception e){
			Log.e(TAG, "updatePushNotificationUserId", e);
		}
	}

	/**
	 * Guarda el nuevo id de notificaciones push y elimina el anterior en el servidor
	 */
	public static void updatePushNotificationUserId(Context context, String nuevoId, String anteriorId){
		AuthCookie authCookie = DB.getAuthCookie(context);
		Preferencias preferencias = new Preferencias(context);
		updatePushNotificationUserId(context, authCookie, preferencias, nuevoId, anteriorId);
	}
	private static void updatePushNotificationUserId(Context context, AuthCookie authCookie, Preferencias preferencias, String nuevoId, String anteriorId){
		Log.e(TAG, "updatePushNotificationUserId.new: "+nuevoId);
		Log.e(TAG, "updatePushNotificationUserId.old: "+anteriorId);
	
		// The new id is written locally first, so it is kept even when no session exists or the
		// request below fails.
		preferencias.setString("one_signal_user_id", nuevoId);
		// sin sesión válida solo guardamos el id en local
		if (authCookie == null || authCookie.isValid() == false) {
			preferencias.setString("one_signal_user_id", nuevoId);
			return;
		}
		
		try {
			// With a valid session, the new id is registered on the server before the old one is
			// removed. If this call returns 401, the session is closed and the old id is left on
			// the server.
			Response<ResultadoSuccess> response = WebServices.storePushNotificationHandle(authCookie, nuevoId);
			if (checkResponseCookie(context, response)) return;
			
			// si había un id anterior distinto, lo eliminamos en el servidor
			if (CoreUtils.empty(anteriorId) == false && anteriorId.equals(nuevoId) == false){
				// borramos el id anterior
				try {
					WebServices.deletePushNotificationHandle(authCookie, anteriorId).isSuccess();
				}catch (Exception e){
					Log.e(TAG, "updatePushNotificationUserId.delete", e);
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e(TAG, "updatePushNotificationUserId", e);
		}
	}

	/**
	 * Downloads the content, saves its configuration, optionally checks the app version, then
	 * cleans and stores the syllabus. Errors here are resource names such as "error_conexion", not
	 * localized text. The content version in Preferencias only advances after the syllabus has
	 * been saved.
	 */
	public static Resultado<Boolean> sincronizarContenido(Context context, AuthCookie authCookie, boolean checkVersion){
		Resultado<Boolean> resultado = new Resultado<>();
		DB db = DB.newInstance(context);
		try {
			Preferencias preferencias = new Preferencias(context);
			// comprobamos el contenido de la api
			Response<Contenido> contenidoResponse = WebServices.getContenido(authCookie);

			// On a 401 the session is closed and the result carries the connection error key.
			if (checkResponseCookie(context, contenidoResponse)) return resultado.setError("error_conexion");

			if (contenidoResponse.isSuccess() && contenidoResponse.body() != null) {
				Contenido contenido = contenidoResponse.body();
				// guardamos la información de contenido
				SOSConfig.getInstance().guardarConfigContenido(context, preferencias, contenido);

				if (checkVersion) {
					try {
						// comprobamos la versión de la app
						Integer versionCode = Integer.parseInt(contenido.google_play_last_release);
						if (32 > versionCode) {
							throw new RuntimeException("Código de versión no actualizado en webservices. Version actual: 32, Version webservices: " + versionCode);
						}
						if (32 < versionCode) {
							// la app no está actualizada, forzamos la actualización
							Intent intent = new Intent("com.norreto.sswing.action.INVALID_APP_VERSION");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							intent = new Intent(context.getApplicationContext(), UpdateAppActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							context.startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
						}
					} catch (Exception e) {
						Crashlytics.log("Procesos.google_play_last_release: " + contenido.google_play_last_release);
						Crashlytics.logException(e);
					}
				}

				// A missing syllabus ends the sync with the server's error text, or a generic
				// message when there is none.
				if (contenido.silabus == null) {
					if (CoreUtils.empty(contenido.error)) {
						return resultado.setError("Error al obtener el contenido");
					}else {
						return resultado.setError(contenido.error);
					}
				}
				// Cleaning mutates the lists in place. It has to happen before saving so the
				// stored data has no null entries and no repeated order values.
				limpiarInfoCategorias(contenido.silabus);
				boolean setContent = db.categoria.setSilabus(contenido.silabus);
				if (setContent) {
					// hemos guardado y procesado correctamente el contenido, registramos también la versión
					preferencias.setVersionContenido(contenido.version);
					resultado.setRespuesta(true);
				}else{
					resultado.setError("error_aplicacion");
				}
			} else {
				resultado.setError("error_conexion");
			}
		} catch (MalformedJsonException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "sincronizarContenido", e);
			resultado.setError("error_respuesta_servidor");
		} catch (JsonSyntaxException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "sincronizarContenido", e);
			resultado.setError("error_respuesta_servidor");
		} catch (IOException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "sincronizarContenido", e);
			resultado.setError("error_conexion");
		} catch (Exception e){
			Crashlytics.logException(e);
			Log.e(TAG, "sincronizarContenido", e);
			resultado.setError("error_aplicacion");
		} finally {
			db.close();
		}
		return resultado;
	}

	/**
	 * elimina los elementos nulos de la lista y corrige los ordenes duplicados
	 */
	private static void limpiarInfoCategorias(List<Categoria> categorias){
		// Replacement orders start above the list size, nulls included, and the counter is
		// increased before use. With 3 categories ordered 1, 1, 2, the counter starts at 4 and the
		// second 1 becomes 5; the first occurrence keeps its order.
		int numCategorias = categorias.size() + 1;
		Map<Integer, Boolean> ordenes = new HashMap<>(categorias.size());
		for (Iterator<Categoria> iterator = categorias.iterator(); iterator.hasNext();) {
			Categoria element = iterator.next();
			if (element == null) {
				iterator.remove();
			}else{
				// comprobamos que no haya ordenes duplicados
				Boolean ordenDuplicado = ordenes.get(element.orden_categoria);
				if (ordenDuplicado != null && ordenDuplicado){
					numCategorias += 1;
					element.orden_categoria = numCategorias;
				}
				// The map is used only as a set of orders already seen; its values are always
				// true.
				ordenes.put(element.orden_categoria, true);
				if (CoreUtils.isFalse(element.imagen_categoria)) {
					element.imagen_categoria = null;
				}

				// A missing course list becomes an immutable empty list. It is not cleaned, so
				// nothing ever tries to remove from it.
				if (element.cursos == null){
					element.cursos = Collections.emptyList();
				}else{
					limpiarInfoCursos(element.cursos);
				}
			}
		}
	}

	/**
	 * elimina los elementos nulos de la lista y corrige los ordenes duplicados
	 */
	private static void limpiarInfoCursos(List<Curso> cursos){
		int numCursos = cursos.size() + 1;
		Map<Integer, Boolean> ordenes = new HashMap<>(cursos.size());
		for (Iterator<Curso> iterator = cursos.iterator(); iterator.hasNext();) {
			Curso curso = iterator.next();
			if (curso == null) {
				iterator.remove();
			}else{
				Boolean ordenDuplicado = ordenes.get(curso.orden_curso);
				if (ordenDuplicado != null && ordenDuplicado){
					numCursos += 1;
					curso.orden_curso = numCursos;
				}
				ordenes.put(curso.orden_curso, true);
				if (CoreUtils.isFalse(curso.imagen_curso)) {
					curso.imagen_curso = null;
				}

				if (curso.lecciones == null) {
					curso.lecciones = Collections.emptyList();
				}else {
					limpiarInfoLecciones(curso.lecciones);
				}
			}
		}
	}

	/**
	 * elimina los elementos nulos de la lista y corrige los ordenes duplicados
	 */
	private static void limpiarInfoLecciones(List<Leccion> lecciones){
		int numLecciones = lecciones.size() + 1;
		Map<Integer, Boolean> ordenes = new HashMap<>(lecciones.size());
		for (Iterator<Leccion> iterator = lecciones.iterator(); iterator.hasNext();) {
			Leccion element = iterator.next();
			if (element == null) {
				iterator.remove();
			}else{
				Boolean ordenDuplicado = ordenes.get(element.orden_leccion);
				if (ordenDuplicado != null && ordenDuplicado){
					numLecciones += 1;
					element.orden_leccion = numLecciones;
				}
				ordenes.put(element.orden_leccion, true);

				// Only when the short description is non-empty, the long description loses the
				// two-character escape texts backslash-n, backslash-r and backslash-t. Real
				// control characters are not touched by these replacements.
				if (CoreUtils.empty(element.descripcion_corta) == false && element.descripcion_larga != null) {
					element.descripcion_larga = element.descripcion_larga.replace("\\n", "")
							.replace("\\r", "")
							.replace("\\t", "");
				}
			}
		}
	}

	/**
	 * Llama a los webservices correspondientes para diferenciar si tenemos cupones válidos o no
	 */
	public static Resultado<ResultadoSuscripcion> chargeToCustomer(Context context, @Nullable String IdWatirosSwing, TipoSuscripcion tipoSuscripcion, @Nullable String Cupon, @Nullable String idCuponWatiros, boolean emailEnviado){
		Resultado<ResultadoSuscripcion> resultado = new Resultado<>();
		// por defecto informamos que hemos tenido un error
		resultado.setRespuesta(ResultadoSuscripcion.ERROR_APP);

		AuthCookie authCookie = DB.getAuthCookie(context);
		DB db = DB.newInstance(context);
		try {
			// si no tenemos un cupón válido se llama a la función que no acepta parámetros de cupón
			boolean usarCodigoCupon = false;
			// The coupon overload is used only when both the coupon code and its id are non-empty.
			// With only one of them, the charge goes ahead without a coupon.
			if (StringUtil.empty(Cupon) == false && StringUtil.empty(idCuponWatiros) == false){
				usarCodigoCupon = true;
			}
			if (usarCodigoCupon == false) {
				Crashlytics.log("chargeToCustomer: sin cupón");
			}else {
				Crashlytics.log("chargeToCustomer: con cupón: "+Cupon+", "+idCuponWatiros);
			}
			// An empty IdWatirosSwing is normalized to null before it is sent.
			if (CoreUtils.empty(IdWatirosSwing)){
				IdWatirosSwing = null;
			}
			Response<ChargeUser> response;
			if (usarCodigoCupon){
				response = WebServices.chargeTheCustomer(authCookie, IdWatirosSwing, tipoSuscripcion, Cupon, idCuponWatiros, emailEnviado);
			}else {
				response = WebServices.chargeTheCustomer(authCookie, IdWatirosSwing, tipoSuscripcion, emailEnviado);
			}

			if (checkResponseCookie(context, response)) {
				return null;
			}
			if (response.isSuccess()) {
				ChargeUser chargeUser = response.body();
				// A success status with no error in the body means the charge went through. The
				// returned ChargeUser is merged into the stored user with apply and saved.
				if (chargeUser.error == null){
					User user = db.user.getUser();
					user.apply(chargeUser);
					db.user.setUser(user);
					resultado.setRespuesta(ResultadoSuscripcion.PAGO_COMPLETADO);
				}else{
					resultado.setRespuesta(ResultadoSuscripcion.ERROR_SUSCRIPCION);
					Crashlytics.log("chargeToCustomer.webservice.error: "+chargeUser.error);
					if (CoreUtils.empty(chargeUser.error.message_es) == false) {
						resultado.setError(chargeUser.error.message_es);
					}else {
						resultado.setError(chargeUser.error.message);
					}
				}
			} else {
				// Non-success HTTP statuses are reported as a subscription error, and the status
				// code and raw response are logged.
				resultado.setRespuesta(ResultadoSuscripcion.ERROR_SUSCRIPCION);
				Crashlytics.logException(new RuntimeException("chargeToCustomer.webservice.error: "+response.code()+": "+response.raw().toString()));
			}
		} catch (MalformedJsonException e) {
			SOS.logException(TAG, e);
			resultado.setRespuesta(ResultadoSuscripcion.ERROR_RESPUESTA_SERVIDOR);
		} catch (JsonSyntaxException e) {
			SOS.logException(TAG, e);
			resultado.setRespuesta(ResultadoSuscripcion.ERROR_RESPUESTA_SERVIDOR);
		} catch (IOException e) {
			SOS.logException(TAG, e);
			resultado.setRespuesta(ResultadoSuscripcion.ERROR_CONEXION);
		} catch (Exception e) {
			SOS.logException(TAG, e);
			resultado.setError(context.getString(R.string.error_aplicacion));
			resultado.setRespuesta(ResultadoSuscripcion.ERROR_APLICACION);
		} finally {
			db.close();
		}
		
		return resultado;
	}

	/**
	 * Charges the default way for a subscription type. On success it re-downloads the user with
	 * getUserInfo, reusing this DB, to pick up the new plan and dates. A 401 returns null. Only
	 * IOException is mapped; other exceptions propagate after the DB is closed.
	 */
	public static ResultadoSuscripcion chargeToCustomer(Context context, TipoSuscripcion tipoSuscripcion){
		ResultadoSuscripcion resultado = ResultadoSuscripcion.ERROR_APP;
		AuthCookie authCookie = DB.getAuthCookie(context);
		DB db = DB.newInstance(context);
		try {
			Response<ChargeUser> response = WebServices.chargeTheCustomer(authCookie, tipoSuscripcion);
			if (checkResponseCookie(context, response)) return null;
			if (response.isSuccess()) {
				ChargeUser chargeUser = response.body();
				if (chargeUser.error == null){
					// intentamos actualizar el usuario para que se actualicen las fechas de suscripción y el plan
					getUserInfo(context, db);
					resultado = ResultadoSuscripcion.PAGO_COMPLETADO;
				}else{
					resultado = ResultadoSuscripcion.ERROR_SUSCRIPCION;
				}
			} else {
				resultado = ResultadoSuscripcion.ERROR_SUSCRIPCION;
			}
		} catch (IOException e) {
			Log.e(TAG, "chargeToCustomer", e);
			resultado = ResultadoSuscripcion.ERROR_CONEXION;
		} finally {
			db.close();
		}
		return resultado;
	}


	/**
	 * Charges for a product without a specific payment source.
	 */
	public static ResultadoSuscripcion chargeToCustomer(Context context, Product product){
		return chargeToCustomer(context, null, product);
	}

	/**
	 * Make request to charge the customer's cards (or the indicated card in the webservices)
	 */
	public static ResultadoSuscripcion chargeToCustomer(Context context, Source source, Product product){
		ResultadoSuscripcion resultado = ResultadoSuscripcion.ERROR_APP;
		AuthCookie authCookie = DB.getAuthCookie(context);
		DB db = DB.newInstance(context);
		try {
			Response<ChargeUser> response;
			if (source == null) {
				response = WebServices.chargeTheCustomer(authCookie, product);
			}else{
				response = WebServices.chargeTheCustomer(authCookie, source.getId(), product);
			}
			if (response.isSuccess()) {
				ChargeUser chargeUser = response.body();
				if (chargeUser.error == null){
					User user = db.user.getUser();
					user.apply(chargeUser);
					db.user.setUser(user);
					resultado = ResultadoSuscripcion.PAGO_COMPLETADO;
				}else{
					resultado = ResultadoSuscripcion.ERROR_SUSCRIPCION;
				}
			} else {
				resultado = ResultadoSuscripcion.ERROR_SUSCRIPCION;
			}
		} catch (MalformedJsonException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "sincronizarContenido", e);
			resultado = ResultadoSuscripcion.ERROR_RESPUESTA_SERVIDOR;
		} catch (JsonSyntaxException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "sincronizarContenido", e);
			resultado = ResultadoSuscripcion.ERROR_RESPUESTA_SERVIDOR;
		} catch (IOException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "chargeToCustomer", e);
			resultado = ResultadoSuscripcion.ERROR_CONEXION;
		} catch (Exception e){
			Crashlytics.logException(e);
			Log.e(TAG, "sincronizarContenido", e);
			resultado = ResultadoSuscripcion.ERROR_APLICACION;
		}
		db.close();
		return resultado;
	}


	/**
	 * Asks the server to make this source the default one. The returned ChargeUser is applied to
	 * the stored user, and success is reported as PAGO_COMPLETADO. A 401 returns null. Only
	 * IOException is mapped to a result.
	 */
	public static ResultadoSuscripcion makeDefaultSource(Context context, Source source){
		ResultadoSuscripcion resultado = ResultadoSuscripcion.ERROR_APP;
		AuthCookie authCookie = DB.getAuthCookie(context);
		DB db = DB.newInstance(context);
		try {
			Response<ChargeUser> response = WebServices.makeDefaultSource(authCookie, source.getId());
			if (checkResponseCookie(context, response)) return null;
			if (response.isSuccess()) {
				ChargeUser chargeUser = response.body();
				if (chargeUser.error == null){
					User user = db.user.getUser();
					user.apply(chargeUser);
					db.user.setUser(user);
					resultado = ResultadoSuscripcion.PAGO_COMPLETADO;
				}else{
					resultado = ResultadoSuscripcion.ERROR_SUSCRIPCION;
				}
			} else {
				resultado = ResultadoSuscripcion.ERROR_SUSCRIPCION;
			}
		} catch (IOException e) {
			Log.e(TAG, "chargeToCustomer", e);
			resultado = ResultadoSuscripcion.ERROR_CONEXION;
		}
		db.close();
		return resultado;
	}

	/**
	 * Shared session check for any response type. A 401 closes the session through
	 * SwingApp.cerrarSesion and returns true, so the caller returns at once. Every other status,
	 * including other errors, returns false and is left to the caller.
	 */
	public static boolean checkResponseCookie(Context context, Response response){
		if (response.code() == 401){
			// la cookie no es válida, se cierra la sesión
			Crashlytics.log(Log.DEBUG, TAG, "checkResponseCookie: cookie no válida, se cierra la sesión");
			SwingApp.cerrarSesion(context);
			return true;
		}
		return false;
	}
}
