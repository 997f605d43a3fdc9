package com.zalvania.xgate.ui.weather;

import com.zalvania.xgate.XGateApplication;

/**
 * Stores the parameters a forecast's "Update" block describes.
 */
public class WxParameters {

	/** Adds each fully described parameter the database does not know yet; known ones stay as they are. */
	public static void insertNewParametersIntoDatabase(TopLevelWeatherActivity.Update update) {
		WeatherDatabase db = new WeatherDatabase(XGateApplication.getAppContext());
		for (TopLevelWeatherActivity.ParamDesc p : update.paramDesc) {
			if (p.unit != null) {
				db.insertParameter(p.parameter, p.label, p.description, p.unit);
			}
		}
	}
}
