package es.caldevel.datos;

import java.io.Serializable;

/**
 * Texto en varios idiomas: textos[i] es el texto del idioma idiomas[i].
 */
public class TextoMultiidioma implements Serializable {

	private static final long serialVersionUID = 7841125639084437126L;

	private String[] idiomas;
	private String[] textos;

	public String[] getIdiomas() {
		return idiomas;
	}

	public void setIdiomas(String[] idiomas) {
		this.idiomas = idiomas;
	}

	public String[] getTextos() {
		return textos;
	}

	public void setTextos(String[] textos) {
		this.textos = textos;
	}

	/**
	 * @param idioma Código del idioma.
	 * @return El texto del idioma indicado, o null si no lo tiene.
	 */
	public String getTextoIdioma(String idioma) {
		if (idioma != null && idiomas != null && textos != null) {
			for (int i = 0; i < idiomas.length && i < textos.length; i++) {
				if (idioma.equals(idiomas[i])) {
					return textos[i];
				}
			}
		}
		return null;
	}
}
