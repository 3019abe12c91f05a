/*
 * Carries a mailing campaign's mail content as a single TextoMultiidioma with per-language texts;
 * it is null until set.
 */
package es.caldevel.datos;

import java.io.Serializable;

public class MailingCampaign implements Serializable {

	private static final long serialVersionUID = 1079413254119609294L;

	private TextoMultiidioma mailContentMultilanguage;

	public TextoMultiidioma getMailContentMultilanguage() {
		return mailContentMultilanguage;
	}

	public void setMailContentMultilanguage(TextoMultiidioma mailContentMultilanguage) {
		this.mailContentMultilanguage = mailContentMultilanguage;
	}
}
