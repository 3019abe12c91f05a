-- Tablas de configuracion que lee la libreria al arrancar, y las filas que necesita un arranque local.
CREATE TABLE IF NOT EXISTS configuracion (propiedad varchar(255) PRIMARY KEY, valor text);
CREATE TABLE IF NOT EXISTS currencies (code_a varchar(3) PRIMARY KEY, preffix varchar(10), suffix varchar(10), precision integer);

INSERT INTO configuracion (propiedad, valor) VALUES
 ('entorno', 'es'),
 ('nombre_aplicacion', 'ticketing'),
 ('directorio.archivos', '/var/tmp/ticketing'),
 ('local.base.folder', '/var/tmp/ticketing'),
 ('url.base', 'http://localhost:8080'),
 ('url.base.web', '/'),
 ('url.base.api', 'http://localhost:8080/api/'),
 ('url.base.backoffice', 'http://localhost:8080/backoffice/'),
 ('url.estaticos', 'http://localhost:8080/static/'),
 ('url.estaticos.https', 'http://localhost:8080/static/'),
 ('zona_horaria_base', 'Europe/Madrid'),
 ('default_currency_code', 'EUR'),
 ('minutos_reserva_compra_internet', '15'),
 ('minutos_reserva_compra_taquilla', '5'),
 ('id_empresa_administracion', '1'),
 ('redis_host', 'localhost'),
 ('log.gelf.server', '')
ON CONFLICT (propiedad) DO NOTHING;

INSERT INTO currencies (code_a, preffix, suffix, precision) VALUES
 ('EUR', '', ' €', 2),
 ('USD', '$', '', 2)
ON CONFLICT (code_a) DO NOTHING;
