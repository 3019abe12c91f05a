/*
 * Wraps a survey answer as one JSON string; the class does no parsing, so it holds whatever the
 * setter received.
 */
package es.caldevel.datos.surveys;

import java.io.Serializable;

public class SurveyAnswer implements Serializable {

	private static final long serialVersionUID = 3166362313913234483L;

	private String surveyAnswerJson;

	public String getSurveyAnswerJson() {
		return surveyAnswerJson;
	}

	public void setSurveyAnswerJson(String surveyAnswerJson) {
		this.surveyAnswerJson = surveyAnswerJson;
	}
}
