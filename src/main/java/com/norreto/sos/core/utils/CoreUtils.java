package com.norreto.sos.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class CoreUtils {

	public final static String TRUE = "true";
	public final static String FALSE = "false";

	/**True if one of the values is null or empty. */
	public static boolean empty(Object ...values) {
		if(values == null || values.length==0) return true;
        for (Object value: values) {
			if(value==null) return true;
            else if(value instanceof String && ((String)value).trim().isEmpty()) return true;
        }
		return false;
	}

	/** Verifica que el objeto no sea null. Si es null produce una excepcion. */
	public static <T> T notNull(T value, String message) {
		return notNull(value,message,null);
	}

	/** Verifica que el objeto no sea null. Si es null produce una excepcion. */
	public static <T> T notNull(T value, String valueName, String message) {
		if (value == null) {
			throw new NullPointerException(valueName+" value is empty"+(empty(message)?"":": "+message));
		}
		return value;
	}

	/** Verifica que las cadenas no cadenas vacias. Si alguna de las cadenas es vacia produce una excepcion. */
	public static void checkNonEmpty(String[] valueNames, Object ...values) {
		for(int i=0;i<values.length;i++) {
			if(empty(values[i]))
				throw new NullPointerException((i<valueNames.length?valueNames[i]:"Some value")+" value is empty");
		}
	}

	/** True si es null o colectcion vacía. */
	public static boolean empty(Collection values) {
		return values==null || values.isEmpty();
	}

	/**
	 * Propose: Evitar NullpointerException y eliminando espacios al inicio y final de cadena
	 * @param text nullable
	 * @return nunca nulo, por defecto ""
	 */
	public static String safeString(final String text) {
		return empty(text) ? "" : text.trim();
	}

	/** Concatena todos las cadenas. Si son nulls se omiten. */
	public static String safeJoin(String ...items) {
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			if (!empty(s)) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/** Concatena todos las cadenas. Si son nulls se omiten. */
	public static String safeJoin(final char separator, String ...items) {
		StringBuilder sb = new StringBuilder();
		boolean appendSep = false;
		for (String s : items) {
			if (!empty(s)) {
				if (appendSep==true) {
					sb.append(separator);
				}
				sb.append(s);
				appendSep = true;
			}
		}
		return sb.toString();
	}

	/**
	 * Similar to Integer.parseInt(textId) and return default value if text is different to int
	 */
	public static int parseInt(final String text, int defaultValue) {
		try {
			defaultValue = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static boolean isFalse(String key) {
		return FALSE.equalsIgnoreCase(key);
	}

	public static boolean isTrue(String key) {
		return TRUE.equalsIgnoreCase(key);
	}

	public static boolean emptyOrFalse(String key) {
		return CoreUtils.empty(key) || CoreUtils.isFalse(key);
	}

	public static boolean fileExists(final String filename) {
		return !empty(filename) && (new File(filename)).exists();
	}

	public static boolean isEmailValid(final String email) {
		Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
		return emailPattern.matcher(email).find();
	}

	public static boolean isPasswordValid(final String password) {
		return password.length() > 5;
	}

	public static boolean isDateValid(final String date, DateFormat dateFormat) {
		try {
			dateFormat.parse(date);
			return true;
		} catch (ParseException e) { }
		return false;
	}

	public static String getCountryName(final String countryCode) {
		final Locale loc = new Locale("", countryCode);
		return loc.getDisplayCountry();
	}

	public static String getCurrencyCode(final String countryCode) {
		final String languages = Locale.getDefault().getLanguage();
		final Currency currency = Currency.getInstance(new Locale(languages, countryCode));
		return currency.getCurrencyCode();
	}

	public static Set<Currency> getAllCurrencies() {
		Set<Currency> currencySet = new HashSet<>();
		Locale[] locales = Locale.getAvailableLocales();
		Currency currency;

		for(Locale locale : locales){
			try {
				currency = Currency.getInstance(locale);
				if(currency!=null) currencySet.add(currency);
			} catch (Exception ignore) { }
		}

		return currencySet;
	}

	public static Integer[] generateNumberArray(final int min, final int max) {
		Integer[] a = new Integer[max - min + 1];
		for (int i = 0; i < a.length; i++) {
			a[i] = min + i;
		}
		return a;
	}

	public static String[] generateNumberArrayHint(final String hint, final int min, final int max) {
		String[] a = new String[max - min + 2];
		a[0] = hint;
		for (int i = 1; i < a.length; i++) {
			a[i] = Integer.toString(min + i - 1);
		}
		return a;
	}

	/** Copies the stream into a newly created file; returns null if the file existed or copying failed. */
	public static File saveToFile(InputStream isrc, File fdest) {
		int size = 4096;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			if (fdest.createNewFile()) {
				try {
					bis = new BufferedInputStream(isrc);
					bos = new BufferedOutputStream(new FileOutputStream(fdest, false));
					byte[] buf = new byte[size];
					int len;
					while ((len = bis.read(buf)) > 0)
						bos.write(buf, 0, len);

					bos.flush();
				} catch (IOException e) {
					e.printStackTrace();
					fdest = null;
				} finally {
					try {
						if (bis != null) bis.close();
						if (bos != null) bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else
				fdest = null;

		} catch (IOException e) {
			e.printStackTrace();
			fdest = null;
		}
		return fdest;
	}

	public static String getTimestampFormat(final long timestamp) {
		DateFormat dfHours = new SimpleDateFormat("HH:mm");
		DateFormat dfWeek = new SimpleDateFormat("EEEE");
		DateFormat dfDate = new SimpleDateFormat("dd-MM-yyyy");

		// calendar hoy
		Calendar cToday = Calendar.getInstance();
		int thisDay = cToday.get(Calendar.DAY_OF_YEAR);
		int thisYear = cToday.get(Calendar.YEAR);

		// calendar otra fecha
		Calendar cAnotherDate = Calendar.getInstance();
		cAnotherDate.setTime(new Date(timestamp));

		if (thisYear == cAnotherDate.get(Calendar.YEAR) && thisDay == cAnotherDate.get(Calendar.DAY_OF_YEAR))
			return dfHours.format(new Date(timestamp));
		else if (thisYear == cAnotherDate.get(Calendar.YEAR) && (thisDay - 1) == cAnotherDate.get(Calendar.DAY_OF_YEAR))
			return "Ayer";
		else if (thisYear == cAnotherDate.get(Calendar.YEAR) && (thisDay - 7) <= cAnotherDate.get(Calendar.DAY_OF_YEAR) && cAnotherDate.get(Calendar.DAY_OF_YEAR) <= (thisDay - 2))
			return dfWeek.format(new Date(timestamp));
		else
			return dfDate.format(new Date(timestamp));
	}
}
