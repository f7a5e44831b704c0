/*
 * Exposes native UI helpers to Cordova JavaScript: a progress dialog, date, time and combined
 * date-time pickers, and screen orientation requests. execute routes each action name to a private
 * method that queues work on Cordova's thread pool, parses any JSON argument there, and moves
 * dialog creation onto the UI thread. Picker results come back through listener fields that read
 * two pieces of shared state: mInputCalendar, set just before a picker opens, and the inherited
 * callbackContext, replaced on every execute call. Each picker result therefore goes to whichever
 * callback was stored most recently.
 */
package com.obrovio.core.plugins;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGUIPlugin extends BasePlugin {
	final String TAG = "PGUIPlugin";
	/**
	 * Date and time the open picker started from; listeners copy from it the fields their own
	 * dialog does not ask for, such as the time of day after a date-only pick.
	 */
	private Calendar mInputCalendar;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Stored in the base class so the picker listeners, which run long after execute returns,
		// can answer this call.
		super.callbackContext = callbackContext;
		Log.d("Plugin", action);

		// Each branch only queues work and returns true at once; the real answer arrives later
		// through callbackContext. Unknown actions, or an exception while dispatching, fall
		// through to false.
		try {
			if (action.equals("ShowProgressBar")) {
				showProgressBar(action, args, callbackContext);
				return true;
			} else if (action.equals("DismissProgressBar")) {
				dismissProgressBar(action, args, callbackContext);
				return true;
			} else if (action.equals("OpenDatePicker")) {
				openDatePicker(action, args, callbackContext);
				return true;
			} else if (action.equals("OpenTimePicker")) {
				openTimePicker(action, args, callbackContext);
				return true;
			} else if (action.equals("OpenDateTimePicker")) {
				openDatetimePicker(action, args, callbackContext);
				return true;
			} else if (action.equals("SetOrientation")) {
				setOrientation(action, args, callbackContext);
				return true;
			}
		} catch (Exception e) {
			error(callbackContext, action, e);
		}

		return false;
	}

	private void showProgressBar(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				if (args.length() > 0) {
					try {
						String title = "";
						String message = "";
						// One argument is taken as the message with an empty title; with two or
						// more, the first is the title and the second the message, and any extra
						// entries are ignored.
						if (args.length() == 1)
							message = args.optString(0);
						else {
							title = args.optString(0);
							message = args.optString(1);
						}
						showProgressDialog(title, message);
						callbackContext.success();
					} catch (Exception e) {
						error(callbackContext, action, e);
					}
				} else {
					sendInsuficientParams(callbackContext);
				}
			}
		});
	}

	private void dismissProgressBar(final String action, JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					dismissProgressDialog();
					callbackContext.success();
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void openDatePicker(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					Calendar c = Calendar.getInstance();
					if (args.length() > 0) {
						PGUIDateTime dt = JsonHelper.fromJson(
								args.getString(0), PGUIDateTime.class);
						// Calendar months are zero-based while PGUIDateTime months run 1 to 12, so
						// a JSON month of 3 becomes Calendar.MARCH (2); without an argument the
						// picker starts at the current time.
						c.set(dt.getYear(), dt.getMonth() - 1, dt.getDay(),
								dt.getHour(), dt.getMinute(), dt.getSecond());
					}
					// Saved so mOnDateSetListener can keep the requested hour, minute and second,
					// which the date dialog does not show.
					mInputCalendar = c;

					// No success is sent here; callbackContext is answered only when the user sets
					// a date.
					openDatePicker(c, mOnDateSetListener);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void openTimePicker(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					Calendar c = Calendar.getInstance();
					if (args.length() > 0) {
						PGUIDateTime dt = JsonHelper.fromJson(
								args.getString(0), PGUIDateTime.class);
						// Seconds are forced to 0 since the time dialog only chooses hours and
						// minutes.
						c.set(dt.getYear(), dt.getMonth() - 1, dt.getDay(),
								dt.getHour(), dt.getMinute(), 0);
					}

					// Supplies the day, month and year that mOnTimeSetListener puts into its
					// result.
					mInputCalendar = c;

					openTimePicker(c, mOnTimeSetListener);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void openDatetimePicker(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					Calendar c = Calendar.getInstance();
					if (args.length() > 0) {
						PGUIDateTime dt = JsonHelper.fromJson(
								args.getString(0), PGUIDateTime.class);
						c.set(dt.getYear(), dt.getMonth() - 1, dt.getDay(),
								dt.getHour(), dt.getMinute(), 0);
					}

					mInputCalendar = c;

					// Starts with the date dialog; mOnDateTimeSetListener then opens the time
					// dialog, so the callback is answered only after both steps.
					openDatePicker(c, mOnDateTimeSetListener);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void setOrientation(final String action,
			final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					if (args.length() > 0) {

						OrientationRequest or = (OrientationRequest) JsonHelper
								.fromJson(args.getString(0),
										OrientationRequest.class);
						// The null check and keyword validation happen in the overload below,
						// still on the pool thread.
						setOrientation(callbackContext, or);

					} else
						sendInsuficientParams(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});

	}

	private void openDatePicker(final Calendar c,
			final OnDateSetListener listener) {
		// Dialogs are built on the UI thread because this method is reached from pool threads.
		// Calendar.MONTH is already zero-based, which is what DatePickerDialog expects.
		getActivity().runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				DatePickerDialog dp = new DatePickerDialog(getActivity(),
						listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				dp.show();
			}
		});
	}

	private void openTimePicker(final Calendar c,
			final OnTimeSetListener listener) {
		getActivity().runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				// The final true selects the 24-hour clock view.
				TimePickerDialog dp = new TimePickerDialog(getActivity(),
						listener, c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE), true);
				dp.show();
			}
		});
	}

	OnDateSetListener mOnDateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only handle the callback while the picker is still shown
			if (view.isShown()) {
				// DatePicker reports a zero-based month, so 1 is added back; picking March gives
				// monthOfYear 2 and a result month of 3. Hour, minute and second come from the
				// requested starting time.
				PGUIDateTime dt = new PGUIDateTime(dayOfMonth,
						monthOfYear + 1, year,
						mInputCalendar.get(Calendar.HOUR_OF_DAY),
						mInputCalendar.get(Calendar.MINUTE),
						mInputCalendar.get(Calendar.SECOND));

				try {
					JSONObject retVal = getJsonObject(dt);
					callbackContext.success(retVal);

				} catch (JSONException e) {
					// A JSON failure replies with localized text looked up under the GetDateFail
					// key rather than with the exception.
					callbackContext.error(LanguageManager
							.getText("GetDateFail"));
				}
			}
		}
	};

	OnTimeSetListener mOnTimeSetListener = new OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Same shown-picker guard as the date listener; the date part comes from
			// mInputCalendar, again converting its zero-based month to 1-12.
			if (view.isShown()) {
				PGUIDateTime dt = new PGUIDateTime(
						mInputCalendar.get(Calendar.DAY_OF_MONTH),
						mInputCalendar.get(Calendar.MONTH) + 1,
						mInputCalendar.get(Calendar.YEAR), hourOfDay, minute, 0);

				try {
					JSONObject retVal = getJsonObject(dt);
					callbackContext.success(retVal);

				} catch (JSONException e) {
					callbackContext.error(LanguageManager
							.getText("GetTimeFail"));
				}
			}

		}
	};

	OnDateSetListener mOnDateTimeSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(final DatePicker view, final int year,
				final int monthOfYear, final int dayOfMonth) {
			// Only handle the callback while the picker is still shown
			if (view.isShown()) {
				// The time dialog opens at mInputCalendar's hour and minute; the chosen year,
				// month and day are captured by this inner listener and merged with the picked
				// time, with seconds fixed at 0.
				openTimePicker(mInputCalendar, new OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker timePicker, int hourOfDay,
							int minute) {
						if (timePicker.isShown()) {
							PGUIDateTime dt = new PGUIDateTime(dayOfMonth,
									monthOfYear + 1, year, hourOfDay, minute, 0);

							try {
								callbackContext.success(getJsonObject(dt));
							} catch (JSONException e) {
								callbackContext.error(LanguageManager
										.getText("GetDateTimeFail"));
							}
						}
					}
				});
			}
		}
	};

	/**
	 * Numeric error codes sent through sendErrorResponse; InvalidOrentation carries 100.
	 */
	enum UIError {
		InvalidOrentation(100);

		private int value;

		private UIError(int value) {
			this.value = value;
		}
	}

	private void setOrientation(CallbackContext callbackContext,
			OrientationRequest or) {
		// A null request is reported as missing parameters, the same reply as an empty argument
		// list.
		if (or == null) {
			sendInsuficientParams(callbackContext);
			return;
		}

		if (or.getIntegerOrientation() == -1) {
			sendErrorResponse(callbackContext, UIError.InvalidOrentation.value,
					"Invalid orientation parameter");
			return;
		}

		// Hands the Android orientation constant to whatever handles the orientation message; this
		// method does not touch the activity itself, and success is sent right after posting.
		webView.postMessage("orientation", or.getIntegerOrientation());
		callbackContext.success();
	}

	/**
	 * JSON-deserialized request carrying one orientation keyword.
	 */
	private class OrientationRequest {

		static final String ALL = "all";
		static final String PORTRAIT = "portrait";
		static final String PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";
		static final String LANDSCAPE = "landscape";
		static final String LANDSCAPE_RIGHT = "landscapeRight";
		static final String LANDSCAPE_LEFT = "landscapeLeft";
		private String orientation;

		public OrientationRequest(String orientation) {
			this.orientation = orientation;
		}

		public String getOrientation() {
			return orientation;
		}

		public void setOrientation(String orientation) {
			this.orientation = orientation;
		}

		/**
		 * Case-sensitive mapping from keyword to ActivityInfo constant: all defers to the user's
		 * setting, landscape allows either landscape side, while landscapeRight and landscapeLeft
		 * pin one side. Null or any other string yields -1, which setOrientation reports as error
		 * 100.
		 */
		public int getIntegerOrientation() {
			if (orientation != null) {
				if (orientation.equals(ALL))
					return SCREEN_ORIENTATION_USER;
				else if (orientation.equals(PORTRAIT))
					return SCREEN_ORIENTATION_PORTRAIT;
				else if (orientation.equals(PORTRAIT_UPSIDEDOWN))
					return SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else if (orientation.equals(LANDSCAPE))
					return SCREEN_ORIENTATION_USER_LANDSCAPE;
				else if (orientation.equals(LANDSCAPE_RIGHT))
					return SCREEN_ORIENTATION_LANDSCAPE;
				else if (orientation.equals(LANDSCAPE_LEFT))
					return SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}

			return -1;
		}
	}

	
	/**
	 * Date-time exchanged with JavaScript in both directions; month is 1-12 here, unlike Calendar,
	 * and the constructor takes day, month, year in that order.
	 */
	class PGUIDateTime {
		
		int month;
		int year;
		int day;
		int hour;
		int minute;
		int second;

		public PGUIDateTime(int day, int month, int year, int hour,
				int minute, int second) {
			super();
			this.month = month;
			this.year = year;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
		}

		public int getMonth() {
			return month;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public int getYear() {
			return year;
		}

		public void setYear(int year) {
			this.year = year;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		public int getHour() {
			return hour;
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public int getMinute() {
			return minute;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}

		public int getSecond() {
			return second;
		}

		public void setSecond(int second) {
			this.second = second;
		}

	}

}
