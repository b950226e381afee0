// Sustituto del servidor de reservas de la app: el servidor real no se puede tener aquí, así que
// este pequeño servidor atiende en esta máquina las direcciones que llama la app.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Servidor de reservas sustituto para las pruebas: HTTP en 127.0.0.1:80 y HTTPS en 127.0.0.1:443,
 * para cualquier nombre de host. Lee stubs/servidor/datos.json y sirve los logos de
 * stubs/servidor/logos/ (rutas relativas a la raíz del proyecto). El estado vive solo en memoria.
 */
public final class ServidorReservas {

    private static final String PROPIEDAD_INICIADO = "servidor.reservas.iniciado";
    private static final String CARPETA = "stubs/servidor/";
    private static final String ALMACEN_TLS = "target/test-tls.p12";
    private static final char[] CLAVE_TLS = "changeit".toCharArray();

    private static final String[] CLAVES_EMPRESA = {"id", "nombre", "gerente", "email", "telefono",
        "direccion", "cp", "localidad", "latitud", "longitud", "descripcion", "logo", "categoria",
        "dia_maximo_reserva", "limite_reserva", "categoria_e", "descripcion_e", "color", "textura"};
    private static final String[] CLAVES_SERVICIO = {"id", "nombre", "descripcion", "duracion",
        "precio", "nombre_e", "descripcion_e"};

    /** Un único candado para todo el estado: el servidor es pequeño y las peticiones, pocas. */
    private static final Object CANDADO = new Object();
    private static final List<JSONObject> empresas = new ArrayList<>();
    private static final List<JSONObject> servicios = new ArrayList<>();
    private static final List<JSONObject> trabajadores = new ArrayList<>();
    private static final List<JSONObject> clientes = new ArrayList<>();
    private static final List<JSONObject> citas = new ArrayList<>();
    private static final Map<String, Set<String>> favoritos = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>(); // token -> idCliente
    /** Los correos de recordatorio que se habrían enviado. */
    private static final List<String> recordatorios = new ArrayList<>();
    /** Los negocios que los clientes han recomendado. */
    private static final List<JSONObject> recomendaciones = new ArrayList<>();
    private static int siguienteCita = 1;

    /**
     * Arranca el servidor una sola vez por JVM. Robolectric puede cargar esta clase en varios
     * cargadores de clases, por eso la marca de "ya iniciado" es una propiedad del sistema.
     */
    public static synchronized void iniciar() {
        if (Boolean.getBoolean(PROPIEDAD_INICIADO)) {
            return;
        }
        HttpServer http = null;
        HttpsServer https = null;
        try {
            cargarDatos();
            SSLContext tls = contextoTls();
            ExecutorService hilos = Executors.newFixedThreadPool(4, tarea -> {
                Thread hilo = new Thread(tarea, "servidor-reservas");
                hilo.setDaemon(true);
                return hilo;
            });
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer servidor : new HttpServer[] {http, https}) {
                servidor.createContext("/", ServidorReservas::atender);
                servidor.setExecutor(hilos);
            }
            arrancarEnHiloDemonio(http, https);
            System.setProperty(PROPIEDAD_INICIADO, "true");
        } catch (Exception e) {
            for (HttpServer abierto : new HttpServer[] {http, https}) {
                if (abierto != null) {
                    abierto.stop(0);
                }
            }
            throw new IllegalStateException("No se pudo iniciar el servidor de reservas", e);
        }
    }

    /** Los hilos internos del servidor heredan el carácter de demonio del hilo que lo arranca. */
    private static void arrancarEnHiloDemonio(HttpServer http, HttpServer https)
            throws InterruptedException {
        Thread arranque = new Thread(() -> {
            http.start();
            https.start();
        }, "servidor-reservas-arranque");
        arranque.setDaemon(true);
        arranque.start();
        arranque.join();
    }

    private static SSLContext contextoTls() throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ALMACEN_TLS)) {
            almacen.load(in, CLAVE_TLS);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance("SunX509");
        claves.init(almacen, CLAVE_TLS);
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(claves.getKeyManagers(), null, null);
        return contexto;
    }

    private static void cargarDatos() throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(Paths.get(CARPETA + "datos.json"));
        JSONObject datos = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        leerLista(datos.getJSONArray("empresas"), empresas);
        leerLista(datos.getJSONArray("servicios"), servicios);
        leerLista(datos.getJSONArray("trabajadores"), trabajadores);
        leerLista(datos.getJSONArray("clientes"), clientes);
        for (JSONObject cliente : clientes) { // cada cliente tiene su conjunto de favoritos
            Set<String> suyos = new LinkedHashSet<>();
            JSONArray lista = (JSONArray) cliente.remove("favoritos");
            for (int i = 0; lista != null && i < lista.length(); i++) {
                suyos.add(lista.getString(i));
            }
            favoritos.put(cliente.getString("id"), suyos);
        }
    }

    private static void leerLista(JSONArray origen, List<JSONObject> destino) throws JSONException {
        destino.clear();
        for (int i = 0; i < origen.length(); i++) {
            destino.add(origen.getJSONObject(i));
        }
    }

    // ---------------------------------------------------------------- peticiones

    /** Un fallo: su mensaje va como "mensaje" de la respuesta "failed". */
    private static final class Fallo extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fallo(String texto) {
            super(texto);
        }
    }

    private static void atender(HttpExchange ex) throws IOException {
        int codigo = 200;
        String tipo = "application/json; charset=utf-8";
        byte[] cuerpo;
        try {
            String[] ruta = trozos(ex.getRequestURI().getRawPath());
            if (es(ex, ruta, "GET", "clientes/logos/*")) {
                cuerpo = logo(ruta[2]);
                tipo = "image/jpeg";
            } else {
                synchronized (CANDADO) {
                    cuerpo = salida("ok", responder(ex, ruta));
                }
            }
        } catch (Fallo f) {
            // La app lee los fallos en el cuerpo, con HTTP 200; solo un logo que falta es un 404
            codigo = ex.getRequestURI().getPath().startsWith("/clientes/logos/") ? 404 : 200;
            cuerpo = salida("failed", f.getMessage());
        } catch (DateTimeParseException e) {
            cuerpo = salida("failed", "Fecha u hora no válida");
        } catch (JSONException | NumberFormatException e) {
            cuerpo = salida("failed", "Datos no válidos");
        } catch (Exception e) {
            e.printStackTrace();
            cuerpo = salida("failed", "Error interno");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", tipo);
            ex.sendResponseHeaders(codigo, cuerpo.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(cuerpo);
            }
        } finally {
            ex.close();
        }
    }

    private static Object responder(HttpExchange ex, String[] r) throws Exception {
        if (es(ex, r, "POST", "api/cliente/login")) {
            return login(leerCuerpo(ex));
        } else if (es(ex, r, "POST", "api/cliente/recordar")) {
            return recordar(leerCuerpo(ex));
        } else if (es(ex, r, "POST", "api/cliente/registro")) {
            return registrar(leerCuerpo(ex));
        } else if (es(ex, r, "POST", "api/cliente/recomendar")) {
            recomendaciones.add(copia(leerCuerpo(ex), "negocio", "ciudad", "telefono"));
            return "ok";
        } else if (es(ex, r, "PUT", "api/v1/app/cliente/pass/*")) {
            comprobarToken(ex, r[5]);
            return cambiarPassword(r[5], leerCuerpo(ex));
        } else if (es(ex, r, "GET", "api/v1/app/cliente/favorito/*")) {
            comprobarToken(ex, r[5]);
            return favoritosDe(r[5]);
        } else if (es(ex, r, "POST", "api/v1/app/cliente/favorito/*")) {
            JSONObject cuerpo = leerCuerpo(ex);
            comprobarToken(ex, cuerpo.optString("idCliente"));
            return anadirFavorito(cuerpo.optString("idCliente"), r[5]);
        } else if (es(ex, r, "GET", "api/v1/app/servicio/empresa/*")) {
            comprobarToken(ex, null);
            return serviciosDe(r[5]);
        } else if (es(ex, r, "GET", "api/v1/app/servicio/trabajadores/*")) {
            comprobarToken(ex, null);
            return trabajadoresDe(r[5]);
        } else if (es(ex, r, "GET", "api/v1/app/trabajador/horario/*/*/*")) {
            comprobarToken(ex, null);
            return horario(r[5], r[6], r[7]);
        } else if (es(ex, r, "POST", "api/v1/app/cita")) {
            JSONObject cuerpo = leerCuerpo(ex);
            comprobarToken(ex, cuerpo.optString("idCliente"));
            return reservar(cuerpo);
        } else if (es(ex, r, "GET", "api/v1/app/cliente/citas/*")) {
            comprobarToken(ex, r[5]);
            return citasDe(r[5]);
        } else if (es(ex, r, "GET", "api/v1/app/empresa/buscar/*/*")) {
            comprobarToken(ex, r[5]);
            return buscar(r[5], r[6]);
        }
        throw new Fallo("Dirección no encontrada");
    }

    /** Los trozos de la ruta, ya descodificados ("%20" o "+" dan un espacio). */
    private static String[] trozos(String rutaCruda) throws IOException {
        List<String> trozos = new ArrayList<>();
        for (String trozo : rutaCruda.split("/")) {
            if (!trozo.isEmpty()) {
                trozos.add(URLDecoder.decode(trozo, "UTF-8"));
            }
        }
        return trozos.toArray(new String[0]);
    }

    /** ¿Método y ruta coinciden con el patrón? "*" vale por un trozo cualquiera. */
    private static boolean es(HttpExchange ex, String[] ruta, String metodo, String patron) {
        String[] partes = patron.split("/");
        if (!metodo.equals(ex.getRequestMethod()) || partes.length != ruta.length) {
            return false;
        }
        for (int i = 0; i < partes.length; i++) {
            if (!partes[i].equals("*") && !partes[i].equals(ruta[i])) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject leerCuerpo(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] trozo = new byte[4096];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(trozo)) > 0; ) {
            bytes.write(trozo, 0, n);
        }
        String texto = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        try {
            return texto.isEmpty() ? new JSONObject() : new JSONObject(texto);
        } catch (JSONException e) {
            throw new Fallo("JSON no válido");
        }
    }

    /** Falla si falta el token o no se conoce, o si es de otro cliente que {@code idCliente}. */
    private static void comprobarToken(HttpExchange ex, String idCliente) {
        String token = ex.getRequestHeaders().getFirst("x-access-token");
        String suyo = token == null ? null : tokens.get(token);
        if (suyo == null) {
            throw new Fallo("Token no válido");
        }
        if (idCliente != null && !suyo.equals(idCliente)) {
            throw new Fallo("Token no válido para este cliente");
        }
    }

    private static byte[] salida(String estado, Object mensaje) {
        Map<String, Object> respuesta = new LinkedHashMap<>();
        respuesta.put("estado", estado);
        respuesta.put("mensaje", mensaje);
        return new JSONObject(respuesta).toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- clientes

    private static Object login(JSONObject datos) throws JSONException {
        JSONObject cliente = clientePorEmail(datos.optString("email"));
        if (cliente == null || !cliente.getString("password").equals(datos.optString("password"))) {
            throw new Fallo("no");
        }
        long ahora = System.currentTimeMillis();
        String token = UUID.randomUUID().toString();
        tokens.put(token, cliente.getString("id"));
        return new JSONObject()
            .put("user", new JSONArray().put(copia(cliente, "id", "nombre", "email", "password")))
            .put("token", token)
            .put("expires", String.valueOf(ahora));
    }

    private static Object recordar(JSONObject datos) throws JSONException {
        JSONObject cliente = clientePorEmail(datos.optString("email"));
        if (cliente == null) {
            throw new Fallo("no");
        }
        String aviso = "Para " + cliente.getString("email") + ": su contraseña de ZittApp es "
            + cliente.getString("password");
        recordatorios.add(aviso);
        System.out.println("[servidor de reservas] recordatorio (no se envía): " + aviso);
        return "ok";
    }

    private static Object registrar(JSONObject datos) throws JSONException {
        String email = datos.optString("email").trim();
        if (email.isEmpty() || datos.optString("password").isEmpty()) {
            throw new Fallo("Faltan el email o la contraseña");
        }
        if (clientePorEmail(email) != null) {
            throw new Fallo("no");
        }
        JSONObject cliente = copia(datos, "nombre", "password", "registrado", "foto", "idFacebook",
            "telefono").put("email", email);
        String id = String.valueOf(siguienteId(clientes));
        clientes.add(cliente.put("id", id));
        favoritos.put(id, new LinkedHashSet<String>());
        return "ok";
    }

    private static Object cambiarPassword(String idCliente, JSONObject datos) throws JSONException {
        String nueva = datos.optString("pass");
        if (nueva.isEmpty()) {
            throw new Fallo("La contraseña no puede estar vacía");
        }
        buscarPorId(clientes, idCliente, "Cliente no encontrado").put("password", nueva);
        return "si";
    }

    private static Object favoritosDe(String idCliente) throws JSONException {
        JSONArray lista = new JSONArray();
        for (String idEmpresa : favoritos.get(idCliente)) {
            lista.put(copia(empresa(idEmpresa), CLAVES_EMPRESA));
        }
        return lista;
    }

    private static Object anadirFavorito(String idCliente, String idEmpresa) throws JSONException {
        empresa(idEmpresa);
        favoritos.get(idCliente).add(idEmpresa); // un conjunto: añadirla dos veces deja una
        return "ok";
    }

    // ---------------------------------------------------------------- empresas y servicios

    private static Object serviciosDe(String idEmpresa) throws JSONException {
        empresa(idEmpresa);
        JSONArray lista = new JSONArray();
        for (JSONObject servicio : servicios) {
            if (servicio.getString("idEmpresa").equals(idEmpresa)) {
                lista.put(copia(servicio, CLAVES_SERVICIO));
            }
        }
        return lista;
    }

    private static Object trabajadoresDe(String idServicio) throws JSONException {
        servicio(idServicio);
        JSONArray lista = new JSONArray();
        for (JSONObject trabajador : trabajadores) {
            if (daServicio(trabajador, idServicio)) {
                lista.put(copia(trabajador, "id", "nombre"));
            }
        }
        return lista;
    }

    private static Object buscar(String idCliente, String texto) throws JSONException {
        Locale espanol = new Locale("es", "ES");
        String buscado = texto.trim().toLowerCase(espanol);
        Set<String> suyos = favoritos.get(idCliente);
        JSONArray lista = new JSONArray();
        for (JSONObject empresa : empresas) {
            for (String campo : new String[] {"nombre", "categoria", "categoria_e", "localidad"}) {
                if (empresa.getString(campo).toLowerCase(espanol).contains(buscado)) {
                    String esFavorita = suyos.contains(empresa.getString("id")) ? "1" : "0";
                    lista.put(copia(empresa, CLAVES_EMPRESA).put("favorito", esFavorita));
                    break;
                }
            }
        }
        return lista;
    }

    private static byte[] logo(String nombre) throws IOException {
        Path fichero = Paths.get(CARPETA + "logos", nombre);
        if (!nombre.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(fichero)) {
            throw new Fallo("Logo no encontrado");
        }
        return Files.readAllBytes(fichero);
    }

    // ---------------------------------------------------------------- horarios y citas

    private static Object horario(String idTrabajador, String idServicio, String fecha)
            throws JSONException {
        JSONObject trabajador = trabajador(idTrabajador);
        JSONObject servicio = servicio(idServicio);
        JSONArray lista = new JSONArray();
        for (int minuto : horasLibres(trabajador, servicio, LocalDate.parse(fecha))) {
            lista.put(new JSONObject().put("hora", hhmm(minuto)));
        }
        return lista;
    }

    private static Object reservar(JSONObject datos) throws JSONException {
        JSONObject trabajador = trabajador(datos.optString("idTrabajador"));
        JSONObject servicio = servicio(datos.optString("idServicio"));
        LocalDate dia = LocalDate.parse(datos.optString("fecha"));
        int inicio = minutos(LocalTime.parse(datos.optString("hora")));
        if (!horasLibres(trabajador, servicio, dia).contains(inicio)) {
            throw new Fallo("no");
        }
        JSONObject cita = new JSONObject()
            .put("id", String.valueOf(siguienteCita++))
            .put("idCliente", datos.optString("idCliente"))
            .put("idTrabajador", trabajador.getString("id"))
            .put("idServicio", servicio.getString("id"))
            .put("fecha", dia.toString())
            .put("hora", hhmm(inicio));
        citas.add(cita);
        return "ok";
    }

    /**
     * Los minutos del día en que puede empezar el servicio: en la rejilla de 15 minutos, con toda
     * su duración dentro de un tramo del horario del trabajador, sin solaparse con otra cita suya
     * ese día y no antes de ahora más las horas de antelación (limite_reserva) de la empresa.
     */
    private static List<Integer> horasLibres(JSONObject trabajador, JSONObject servicio,
            LocalDate dia) throws JSONException {
        List<Integer> libres = new ArrayList<>();
        if (dia.isBefore(LocalDate.now()) || !daServicio(trabajador, servicio.getString("id"))) {
            return libres;
        }
        int duracion = duracionMinutos(servicio);
        String idTrabajador = trabajador.getString("id");
        JSONObject empresa = empresa(servicio.getString("idEmpresa"));
        LocalDateTime primera = LocalDateTime.now()
            .plusHours(Long.parseLong(empresa.getString("limite_reserva")));
        JSONArray tramos = trabajador.getJSONArray("horario");
        for (int i = 0; i < tramos.length(); i++) {
            String[] tramo = tramos.getString(i).split("-");
            int fin = minutos(LocalTime.parse(tramo[1].trim()));
            int desde = (minutos(LocalTime.parse(tramo[0].trim())) + 14) / 15 * 15;
            for (int inicio = desde; inicio + duracion <= fin; inicio += 15) {
                boolean aTiempo = !dia.atTime(inicio / 60, inicio % 60).isBefore(primera);
                if (aTiempo && !ocupado(idTrabajador, dia, inicio, inicio + duracion)) {
                    libres.add(inicio);
                }
            }
        }
        return libres;
    }

    private static boolean ocupado(String idTrabajador, LocalDate dia, int desde, int hasta)
            throws JSONException {
        for (JSONObject cita : citas) {
            if (cita.getString("idTrabajador").equals(idTrabajador)
                    && cita.getString("fecha").equals(dia.toString())) {
                int inicio = minutos(LocalTime.parse(cita.getString("hora")));
                int fin = inicio + duracionMinutos(servicio(cita.getString("idServicio")));
                if (desde < fin && inicio < hasta) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object citasDe(String idCliente) throws JSONException {
        List<JSONObject> suyas = new ArrayList<>();
        for (JSONObject cita : citas) {
            if (cita.getString("idCliente").equals(idCliente)) {
                suyas.add(cita);
            }
        }
        // "yyyy-MM-dd HH:mm" ordena igual como texto que como fecha: la más próxima primero
        Collections.sort(suyas, (a, b) -> (a.optString("fecha") + " " + a.optString("hora"))
            .compareTo(b.optString("fecha") + " " + b.optString("hora")));
        LocalDateTime ahora = LocalDateTime.now();
        JSONArray lista = new JSONArray();
        for (JSONObject cita : suyas) {
            JSONObject servicio = servicio(cita.getString("idServicio"));
            JSONObject empresa = empresa(servicio.getString("idEmpresa"));
            JSONObject trabajador = trabajador(cita.getString("idTrabajador"));
            LocalDateTime comienzo = LocalDate.parse(cita.getString("fecha"))
                .atTime(LocalTime.parse(cita.getString("hora")));
            lista.put(new JSONObject()
                .put("id", cita.getString("id"))
                .put("franja", cita.getString("hora"))
                .put("dia", cita.getString("fecha"))
                .put("servicio", servicio.getString("nombre"))
                .put("empresa", empresa.getString("nombre"))
                .put("nombre", trabajador.getString("nombre"))
                .put("logo", empresa.getString("logo"))
                .put("dia_maximo_reserva", empresa.getString("dia_maximo_reserva"))
                .put("servicio_e", servicio.getString("nombre_e"))
                .put("estado", comienzo.isAfter(ahora) ? "pendiente" : "realizada"));
        }
        return lista;
    }

    // ---------------------------------------------------------------- utilidades

    private static boolean daServicio(JSONObject trabajador, String idServicio)
            throws JSONException {
        JSONArray suyos = trabajador.getJSONArray("servicios");
        for (int i = 0; i < suyos.length(); i++) {
            if (suyos.getString(i).equals(idServicio)) {
                return true;
            }
        }
        return false;
    }

    private static int duracionMinutos(JSONObject servicio) throws JSONException {
        return Integer.parseInt(servicio.getString("duracion")) * 15;
    }

    private static int minutos(LocalTime hora) {
        return hora.getHour() * 60 + hora.getMinute();
    }

    private static String hhmm(int minutos) {
        return String.format(Locale.ROOT, "%02d:%02d", minutos / 60, minutos % 60);
    }

    private static JSONObject clientePorEmail(String email) throws JSONException {
        for (JSONObject cliente : clientes) {
            if (!email.isEmpty() && cliente.getString("email").equalsIgnoreCase(email.trim())) {
                return cliente;
            }
        }
        return null;
    }

    private static JSONObject empresa(String id) throws JSONException {
        return buscarPorId(empresas, id, "Empresa no encontrada");
    }

    private static JSONObject servicio(String id) throws JSONException {
        return buscarPorId(servicios, id, "Servicio no encontrado");
    }

    private static JSONObject trabajador(String id) throws JSONException {
        return buscarPorId(trabajadores, id, "Trabajador no encontrado");
    }

    /** El elemento de esa lista con ese id, o un fallo 404 con ese texto. */
    private static JSONObject buscarPorId(List<JSONObject> lista, String id, String siFalta)
            throws JSONException {
        for (JSONObject elemento : lista) {
            if (elemento.getString("id").equals(id)) {
                return elemento;
            }
        }
        throw new Fallo(siFalta);
    }

    private static int siguienteId(List<JSONObject> lista) throws JSONException {
        int mayor = 0;
        for (JSONObject elemento : lista) {
            mayor = Math.max(mayor, Integer.parseInt(elemento.getString("id")));
        }
        return mayor + 1;
    }

    /** Un objeto nuevo solo con esas claves, todas como texto ("" si falta alguna). */
    private static JSONObject copia(JSONObject origen, String... claves) throws JSONException {
        JSONObject destino = new JSONObject();
        for (String clave : claves) {
            destino.put(clave, origen.optString(clave));
        }
        return destino;
    }
}
