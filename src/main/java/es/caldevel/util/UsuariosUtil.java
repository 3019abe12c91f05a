package es.caldevel.util;

import es.caldevel.datos.Perfiles;
import es.caldevel.datos.Recinto;
import es.caldevel.datos.Usuario;

public class UsuariosUtil {

	/**
	 * Determina si el usuario tiene permiso sobre el recinto
	 * @param usuario Usuario
	 * @param idRecinto Id del recinto
	 * @return TRUE o FALSE
	 */
	public static boolean usuarioPerteneceRecinto(Usuario usuario, Integer idRecinto) {
		if (usuario != null) {
			if (usuario.getPerfil().equals(Perfiles.ADMINISTRADOR)) {
				return true;
			}
			if (usuario.getListaRecintos() != null) {
				Recinto[] lRecintos = usuario.getListaRecintos();
				for (Recinto lRecinto : lRecintos) {
					if (lRecinto.getIdRecinto().equals(idRecinto)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
