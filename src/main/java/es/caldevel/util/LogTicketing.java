/*
 * Builds structured log events for the application and sends each one to a log4j logger as a JSON
 * line, to a GELF server over UDP, or to both, depending on static switches that initilize sets.
 * Every public log overload passes its arguments on to the fourteen-argument log method. That
 * method copies ids and references from the session, buyer, sale and payment objects into
 * underscore-prefixed GELF fields, then serializes the message, sends it, or both. Until initilize
 * runs, events go only to log4j, and host and application are both reported as "-". The other
 * helpers format stack traces and request parameters as text and build small field maps that drop
 * null entries.
 */
package es.caldevel.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import es.caldevel.backoffice.BackofficeUserSession;
import es.caldevel.datos.Comprador;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Usuario;
import es.caldevel.datos.Venta;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.gelfclient.GelfConfiguration;
import org.graylog2.gelfclient.GelfMessage;
import org.graylog2.gelfclient.GelfMessageBuilder;
import org.graylog2.gelfclient.GelfMessageLevel;
import org.graylog2.gelfclient.GelfTransports;
import org.graylog2.gelfclient.transport.GelfTransport;

public final class LogTicketing {
    private static final String LOG_CLASS_NAME = LogTicketing.class.getSimpleName();
    /**
     * Package prefix that getStackTraceLog uses to pick out the application's own frames from
     * library and container frames.
     */
    private static final String BASE_TICKETING_CLASS_NAME = "es.caldevel";
    public static final Logger LOGGER_API = LogManager.getLogger("api");
    /**
     * The only logger this class writes to itself: log sends the JSON form of each event here
     * while log4jActive is true.
     */
    public static final Logger LOGGER_PALCO4 = LogManager.getLogger("palco4");
    public static final Logger LOGGER_PAGOS = LogManager.getLogger("pagos");
    public static final Logger LOGGER_TICKETING = LogManager.getLogger("ticketing");
    /**
     * GELF marks additional fields with a leading underscore, so every custom key built below is
     * this prefix plus a name, for example "_" + "session" gives "_session".
     */
    private static final String GELF_CUSTOM_PARAMATER_INIT = "_";

    /**
     * One factory is shared by all gelfMessageToJson calls; each call creates its own generator
     * from it.
     */
    private static JsonFactory jsonFactory = new JsonFactory();

    /**
     * hostLog and appLog stay "-" until initilize runs, so events logged before then carry "-" as
     * host and app.
     */
    private static String hostLog = "-";
    private static String appLog = "-";
    /**
     * log4jActive and gelfActive are the two output switches read by every log call; initilize
     * sets them and nothing else in this class changes them.
     */
    private static boolean log4jActive = true;
    private static boolean gelfActive = false;
    /**
     * Stays null unless initilize succeeds in creating a transport, and gelfActive only becomes
     * true after that assignment, so log never reaches trySend with a null transport.
     */
    private static GelfTransport gelfTransport = null;
    /**
     * Settings for the GELF client library; the transport chosen below is UDP.
     */
    private static final int GELF_QUEUE_SIZE = 512;
    private static final int GELF_CONNECT_TIMEOUT = 1000;
    private static final int GELF_RECONNECT_DELAY = 500;
    private static final int GELF_SEND_BUFFER_SIZE = -1;
    private static final boolean GELF_TCP_NO_DELAY = false;


    public static String getAppLog() {
        return appLog;
    }

    public static boolean isGelfActive() {
        return gelfActive;
    }

    private LogTicketing() {
    }

    /**
     * A null application name keeps the previous appLog. The host name is always refreshed from
     * configuration. With no log.gelf.server configured, the switches are reset to log4j only.
     * Otherwise a transport is built from log.gelf.server and log.gelf.port, and log.disable_log4j
     * set to "true" (in any case) turns the log4j copy off.
     */
    public static void initilize(String application) {
        if (application != null) {
            appLog = application;
        }
        hostLog = ConfiguracionTicketing.getInstance().getHostname();

        String gelfServer = ConfiguracionTicketing.getParametroConfig("log.gelf.server");
        // An empty server value counts as not configured, in the same way as a missing one.
        if (gelfServer == null || gelfServer.isEmpty()) {
            gelfActive = false;
            log4jActive = true;
        } else {
            String gelfPort = ConfiguracionTicketing.getParametroConfig("log.gelf.port");
            try {
                String disableLog4j = ConfiguracionTicketing.getParametroConfig("log.disable_log4j");
                // A missing or non-numeric log.gelf.port makes parseInt throw. The catch below
                // then logs the error, and gelfActive and log4jActive keep the values they had,
                // which are false and true on a first call.
                InetSocketAddress remoteAddress = new InetSocketAddress(gelfServer, Integer.parseInt(gelfPort));
                GelfConfiguration GELF_CONFIGURATION = new GelfConfiguration(remoteAddress)
                        .transport(GelfTransports.UDP)
                        .queueSize(GELF_QUEUE_SIZE)
                        .connectTimeout(GELF_CONNECT_TIMEOUT)
                        .reconnectDelay(GELF_RECONNECT_DELAY)
                        .sendBufferSize(GELF_SEND_BUFFER_SIZE)
                        .tcpNoDelay(GELF_TCP_NO_DELAY);
                // gelfActive is set only after create returns, so a failure inside create leaves
                // GELF switched off.
                gelfTransport = GelfTransports.create(GELF_CONFIGURATION);
                gelfActive = true;
                // parseBoolean gives false for null, so leaving log.disable_log4j unset keeps
                // log4j output on.
                if (Boolean.parseBoolean(disableLog4j)) {
                    log4jActive = false;
                }
            } catch (Exception e) {
                // Goes through the normal log path, so the error is written with whatever switches
                // were in force before this call.
                log(Level.ERROR, LOG_CLASS_NAME, "gelfMessageToJson", "Error initilizing application: " + application, LogTicketing.ActivityLog.TICKET_PRINTING, "Not enable gelf in case of errors", null, null, e, null);
            }
        }
    }

    public static void initializeGelf(final String server, final int port, boolean disableLog4j) {
        // Intentionally does nothing
    }

    /**
     * Gives a short form of the trace: always the throwing frame, then the next frame, then at
     * most one "..." marker, plus any frames from the application package. Returns an empty string
     * when the trace has fewer than two frames.
     */
    public static String getStackTraceLog(Throwable ex) {
        final StringBuilder log = new StringBuilder();
        final StackTraceElement[] stackTraceElements = ex.getStackTrace();
        if (stackTraceElements != null && stackTraceElements.length > 1) {
            StackTraceElement el = stackTraceElements[0];
            log.append(el.getClassName()).append('.').append(el.getMethodName()).append(':').append(el.getLineNumber());

            boolean printedPrevious = false;
            boolean printedDots = false;
            // Example trace [A, B, es.caldevel.C, D]: A is written first, B is written at index 1,
            // C at index 2 as an application frame, and then "..." is written, so the result is
            // "A:n <= B:n <= es.caldevel.C:n ...". D adds nothing because the marker was already
            // written.
            for (int i = 1; i < stackTraceElements.length; i++) {
                el = stackTraceElements[i];
                if (el.getClassName().startsWith(BASE_TICKETING_CLASS_NAME)) {
                    log.append("\n <= ").append(el.getClassName()).append('.').append(el.getMethodName()).append(':').append(el.getLineNumber());
                    // An application frame at index 3 or later is the last thing written; the loop
                    // stops right after it, so deeper frames never appear.
                    if (i > 2) {
                        break;
                    }
                }
                // printedPrevious and printedDots each switch on once, so the frame at index 1 and
                // the "..." marker are each written at most once.
                if (!printedPrevious) {
                    printedPrevious = true;
                    log.append("\n <= ").append(el.getClassName()).append('.').append(el.getMethodName()).append(':').append(el.getLineNumber());
                } else if (!printedDots) {
                    printedDots = true;
                    log.append("\n ...");
                }
            }
        }
        return log.toString();
    }


    /**
     * Writes one "name: value" line per request parameter. For a parameter with several values,
     * getParameter gives only the first. No names are filtered out here, unlike in
     * logRequestParameter.
     */
    public static String getRequestParameters(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String param = e.nextElement();
            sb.append(param).append(": ").append(request.getParameter(param)).append('\n');
        }
        return sb.toString();
    }

    /**
     * The back-office overloads take the session token, user and IP address from the session,
     * which therefore must not be null, and fill any arguments they omit with null.
     */
    public static void log(BackofficeUserSession backofficeUserSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity, String longMessage, Comprador buyer, Venta transaction, PagoVenta payment, Throwable exception, Map<String, Object> otherKeyValues) {
        LogTicketing.log(level, className, methodName, message, activity, longMessage, backofficeUserSession.getSessionToken(), backofficeUserSession.getUser(), buyer, transaction, payment, exception, otherKeyValues, backofficeUserSession.getIpAddress());
    }

    public static void log(BackofficeUserSession backofficeUserSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity, String longMessage, Throwable exception, Map<String, Object> otherKeyValues) {
        LogTicketing.log(level, className, methodName, message, activity, longMessage, backofficeUserSession.getSessionToken(), backofficeUserSession.getUser(), null, null, null, exception, otherKeyValues, backofficeUserSession.getIpAddress());
    }

    public static void log(BackofficeUserSession backofficeUserSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity) {
        LogTicketing.log(level, className, methodName, message, activity, null, backofficeUserSession.getSessionToken(), backofficeUserSession.getUser(), null, null, null, null, null, backofficeUserSession.getIpAddress());
    }

    public static void log(BackofficeUserSession backofficeUserSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity, Throwable exception) {
        LogTicketing.log(level, className, methodName, message, activity, null, backofficeUserSession.getSessionToken(), backofficeUserSession.getUser(), null, null, null, exception, null, backofficeUserSession.getIpAddress());
    }

    public static void log(BackofficeUserSession backofficeUserSession,
                           Level level,
                           String className,
                           String methodName,
                           String message,
                           LogTicketing.ActivityLog activity,
                           Map<String, Object> otherKeyValues) {
        LogTicketing.log(level, className, methodName, message, activity, null, backofficeUserSession.getSessionToken(), backofficeUserSession.getUser(), null, null,
                null, null, otherKeyValues, backofficeUserSession.getIpAddress());
    }

    public static void log(BackofficeUserSession backofficeUserSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity, Throwable exception, Map<String, Object> otherKeyValues) {
        LogTicketing.log(level, className, methodName, message, activity, null, backofficeUserSession.getSessionToken(), backofficeUserSession.getUser(), null, null, null, exception, otherKeyValues,
                backofficeUserSession.getIpAddress());
    }

    /**
     * When the session has a buyer id, it is added as "_buyer_id" to otherKeyValues. A map passed
     * in by the caller is changed in place, and a new map is created only when none was given. No
     * IP address is passed on from this kind of session.
     */
    public static void log(UserSession userSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity, String longMessage, Venta transaction, PagoVenta payment, Throwable exception, Map<String, Object> otherKeyValues) {
        Map<String, Object> otherKeyValues2 = otherKeyValues;
        if (userSession.getIdComprador() != null) {
            if (otherKeyValues2 == null) {
                otherKeyValues2 = new HashMap<>();
            }
            otherKeyValues2.put(GELF_CUSTOM_PARAMATER_INIT + "buyer_id", userSession.getIdComprador());
        }
        // The buyer argument is null here, so log does not write its own "_buyer_id" field and the
        // value from the map is the one sent.
        LogTicketing.log(level, className, methodName, message, activity, longMessage, userSession.getSessionToken(), null, null, transaction, payment, exception, otherKeyValues2);
    }

    public static void log(UserSession userSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity, String longMessage, Throwable exception, Map<String, Object> otherKeyValues) {
        Map<String, Object> otherKeyValues2 = otherKeyValues;
        if (userSession.getIdComprador() != null) {
            if (otherKeyValues2 == null) {
                otherKeyValues2 = new HashMap<>();
            }
            otherKeyValues2.put(GELF_CUSTOM_PARAMATER_INIT + "buyer_id", userSession.getIdComprador());
        }
        LogTicketing.log(level, className, methodName, message, activity, longMessage, userSession.getSessionToken(), null, null, null, null, exception, otherKeyValues2);
    }

    /**
     * Unlike the two overloads above, this one does not add the session's buyer id.
     */
    public static void log(UserSession userSession, Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity) {
        LogTicketing.log(level, className, methodName, message, activity, null, userSession.getSessionToken(), null, null, null, null, null, null);
    }

    /**
     * Same as the thirteen-argument form with no buyer, sale or payment objects.
     */
    public static void log(Level level, String className, String methodName, String message, LogTicketing.ActivityLog activity, String longMessage, String sessionToken, Usuario user, Throwable exception, Map<String, Object> otherKeyValues) {
        log(level, className, methodName, message, activity, longMessage, sessionToken, user, null, null, null, exception, otherKeyValues);
    }

    public static void log(Level level,
                           String className,
                           String methodName,
                           String message,
                           LogTicketing.ActivityLog activity,
                           String longMessage,
                           String sessionToken,
                           Usuario user,
                           Comprador buyer,
                           Venta transaction,
                           PagoVenta payment,
                           Throwable exception,
                           Map<String, Object> otherKeyValues) {
        // Passes null as the IP address, so "_ip_address" is written only by callers that supply
        // one, such as the back-office overloads.
        log(level, className, methodName, message, activity,
                longMessage, sessionToken, user, buyer, transaction,
                payment, exception, otherKeyValues, null);
    }

    /**
     * Both level and activity must be non-null, because each is used without a check. Every other
     * argument may be null, and a null argument simply leaves its field out.
     */
    public static void log(Level level,
                           String className,
                           String methodName,
                           String message,
                           LogTicketing.ActivityLog activity,
                           String longMessage,
                           String sessionToken,
                           Usuario user,
                           Comprador buyer,
                           Venta transaction,
                           PagoVenta payment,
                           Throwable exception,
                           Map<String, Object> otherKeyValues,
                           String ipAddress) {

        // The timestamp is taken once here, so the log4j copy and the GELF copy carry the same
        // time.
        GelfMessageBuilder gmb = new GelfMessageBuilder(message, hostLog)
                .level(getGelfMessageLevel(level))
                .timestamp(System.currentTimeMillis())
                .additionalField(GELF_CUSTOM_PARAMATER_INIT + "app", appLog)
                .additionalField(GELF_CUSTOM_PARAMATER_INIT + "activity", activity.getActivity());

        // An empty long message is treated like null and gives no full_message.
        if (longMessage != null && !longMessage.isEmpty()) {
            gmb.fullMessage(longMessage);
        }

        if (sessionToken != null) {
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "session", sessionToken);
        }

        if (className != null) {
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "class", className);
        }

        if (methodName != null) {
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "method", methodName);
        }

        if (user != null) {
            // Only the login is logged for a user, and only the e-mail and id for a buyer; no
            // other fields of those objects are included.
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "user", user.getLogin());
        }

        if (buyer != null) {
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "buyer_email", buyer.getEmail());
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "buyer_id", buyer.getIdComprador());
        }

        if (transaction != null) {
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "booking_ref", transaction.getLocalizador());
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "order_id", transaction.getIdVenta());
        }

        if (payment != null) {
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "payment_ref", payment.getRefPagoTarjeta());
        }

        if (ipAddress != null) {
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "ip_address", ipAddress);
        }

        if (exception != null) {
            // The text comes from the first non-null of getMessage, getLocalizedMessage and the
            // cause's message, or "-" if all are null. It is joined by a newline to the shortened
            // trace from getStackTraceLog.
            String exceptionMessage = exception.getMessage();
            if (exceptionMessage == null) {
                exceptionMessage = exception.getLocalizedMessage();
            }
            if (exceptionMessage == null && exception.getCause() != null) {
                exceptionMessage = exception.getCause().getMessage();
            }
            if (exceptionMessage == null) {
                exceptionMessage = "-";
            }
            gmb.additionalField(GELF_CUSTOM_PARAMATER_INIT + "exception", exceptionMessage + "\n" + getStackTraceLog(exception));
        }

        // Entries from the caller are added last. A key equal to one set above, such as
        // "_buyer_id", therefore replaces the earlier value in the builder.
        if (otherKeyValues != null && !otherKeyValues.isEmpty()) {
            gmb.additionalFields(otherKeyValues);
        }

        // A single built message feeds both outputs, so they always carry identical fields.
        GelfMessage gelfMessage = gmb.build();
        if (log4jActive) {
            LOGGER_PALCO4.log(level, gelfMessageToJson(gelfMessage));
        }

        if (gelfActive) {
            // trySend queues the message without blocking, and its return value is not checked.
            gelfTransport.trySend(gelfMessage);
        }
    }

    /**
     * Maps the log4j levels INFO, ERROR, WARN and DEBUG to their GELF counterparts. Any other
     * level, such as TRACE or FATAL, is reported as INFO.
     */
    private static GelfMessageLevel getGelfMessageLevel(Level level) {
        if (level.equals(Level.INFO)) {
            return GelfMessageLevel.INFO;
        } else if (level.equals(Level.ERROR)) {
            return GelfMessageLevel.ERROR;
        } else if (level.equals(Level.WARN)) {
            return GelfMessageLevel.WARNING;
        } else if (level.equals(Level.DEBUG)) {
            return GelfMessageLevel.DEBUG;
        } else {
            return GelfMessageLevel.INFO;
        }
    }

    // Serializes a GELF message to JSON for the log4j output
    private static String gelfMessageToJson(GelfMessage message) {
        // The writer collects the JSON. If writing fails part way, the text written before the
        // failure is still returned below.
        Writer writer = new StringWriter();


        try (JsonGenerator jg = jsonFactory.createGenerator(writer)) {
            jg.writeStartObject();
            jg.writeStringField("version", message.getVersion().toString());
            jg.writeNumberField("timestamp", message.getTimestamp());
            jg.writeStringField("host", message.getHost());
            jg.writeStringField("short_message", message.getMessage());

            if (message.getLevel() != null) {
                jg.writeNumberField("level", message.getLevel().getNumericLevel());
            }

            if (null != message.getFullMessage()) {
                jg.writeStringField("full_message", message.getFullMessage());
            }

            for (Map.Entry<String, Object> field : message.getAdditionalFields().entrySet()) {
                // Keys that lack the GELF underscore get one added, so "app" and "_app" both come
                // out as "_app".
                String realKey = field.getKey().startsWith("_") ? field.getKey() : "_" + field.getKey();

                // Numbers are kept as JSON numbers, null becomes JSON null, and any other value is
                // written as its toString text.
                if (field.getValue() instanceof Number) {
                    jg.writeObjectField(realKey, field.getValue());
                } else if (field.getValue() == null) {
                    jg.writeNullField(realKey);
                } else {
                    jg.writeStringField(realKey, field.getValue().toString());
                }
            }
            jg.writeEndObject();


        } catch (IOException e) {
            // A write failure is reported through log like any other error, with ERROR level and
            // this class's name.
            LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "gelfMessageToJson", "Error generating JSON", LogTicketing.ActivityLog.TICKET_PRINTING, null, null, null, e, null);
        }


        return writer.toString();
    }
    

    /**
     * Starts with the header line, then one tab-indented "name: value" line per parameter. The
     * three named card parameters and any null name are left out.
     */
    public static String logRequestParameter(String header, HttpServletRequest request) {
        StringBuilder sb = new StringBuilder(header).append('\n');
        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String param = e.nextElement();
            if (param != null
                    && !("banorteTarjeta".equals(param)
                    || "banorteTarjetaMes".equals(param)
                    || "banorteTarjetaAno".equals(param))) {
                sb.append('\t').append(param).append(": ").append(request.getParameter(param)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * A fixed set of activity labels sent as the "_activity" field. The constructor is private, so
     * only these eight instances exist.
     */
    public static class ActivityLog {
        public static final ActivityLog GENERIC = new ActivityLog("generic");
        public static final ActivityLog SECURITY = new ActivityLog("security");
        public static final ActivityLog REPORTING = new ActivityLog("reporting");
        public static final ActivityLog TICKET_PRINTING = new ActivityLog("ticket_printing");
        public static final ActivityLog MANAGEMENT = new ActivityLog("management");
        public static final ActivityLog PAYMENT = new ActivityLog("payment");
        public static final ActivityLog DATABASE = new ActivityLog("database");
        public static final ActivityLog TRANSACTION = new ActivityLog("transaction");

        private final String activity;

        private ActivityLog(String activity) {
            this.activity = activity;
        }

        public String getActivity() {
            return activity;
        }

    }


    /**
     * Builds a mutable HashMap from the entries, skipping any entry with a null key or value. With
     * no entries the map is empty, never null. A repeated key keeps its last non-null value.
     */
    @SafeVarargs
    public static Map<String, Object> newMap(Map.Entry<String, Object>... entries) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : entries)
            if (entry.getKey() != null && entry.getValue() != null) {
                map.put(entry.getKey(), entry.getValue());
            }
        return map;
    }

    /**
     * Like the varargs form, a pair is stored only when both key and value are non-null. This lets
     * callers pass values that may be null without checking them first.
     */
    public static Map<String, Object> newMap(String k1, Object v1) {
        Map<String, Object> map = new HashMap<>();
        if (k1 != null && v1 != null) {
            map.put(k1, v1);
        }
        return map;
    }

    /**
     * Pairs are added in order, so if k2 equals k1 and both values are non-null, v2 replaces v1.
     */
    public static Map<String, Object> newMap(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = new HashMap<>();
        if (k1 != null && v1 != null) {
            map.put(k1, v1);
        }
        if (k2 != null && v2 != null) {
            map.put(k2, v2);
        }
        return map;
    }

    /**
     * Same rules as the smaller forms. Each pair is checked on its own, so for example newMap("a",
     * null, "b", 1, "c", 2) gives a map with only "b" and "c".
     */
    public static Map<String, Object> newMap(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
        Map<String, Object> map = new HashMap<>();
        if (k1 != null && v1 != null) {
            map.put(k1, v1);
        }
        if (k2 != null && v2 != null) {
            map.put(k2, v2);
        }
        if (k3 != null && v3 != null) {
            map.put(k3, v3);
        }
        return map;
    }

    /**
     * Same rules as the smaller forms, for four pairs; a pair with a null key or value is left
     * out.
     */
    public static Map<String, Object> newMap(String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4) {
        Map<String, Object> map = new HashMap<>();
        if (k1 != null && v1 != null) {
            map.put(k1, v1);
        }
        if (k2 != null && v2 != null) {
            map.put(k2, v2);
        }
        if (k3 != null && v3 != null) {
            map.put(k3, v3);
        }
        if (k4 != null && v4 != null) {
            map.put(k4, v4);
        }
        return map;
    }

    /**
     * Same rules as the smaller forms, for five pairs. The result may hold anywhere from zero to
     * five entries.
     */
    public static Map<String, Object> newMap(String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4, String k5, Object v5) {
        Map<String, Object> map = new HashMap<>();
        if (k1 != null && v1 != null) {
            map.put(k1, v1);
        }
        if (k2 != null && v2 != null) {
            map.put(k2, v2);
        }
        if (k3 != null && v3 != null) {
            map.put(k3, v3);
        }
        if (k4 != null && v4 != null) {
            map.put(k4, v4);
        }
        if (k5 != null && v5 != null) {
            map.put(k5, v5);
        }
        return map;
    }


}
