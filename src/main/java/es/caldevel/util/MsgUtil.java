/*
 * Declares lookups of message texts by id, plain or HTML-escaped, with optional arguments.
 */
package es.caldevel.util;

public interface MsgUtil 
{
	String msg(String mensajeID);
	String msg(String mensajeID, Object[] parametros);
	String msgHtml(String mensajeID);
	String msgHtml(String mensajeID, Object[] parametros);
}
