package es.caldevel.util.ClienteWebPay;

public class ClientWebCancelTest {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        ClientWebPayCancel cliente = new ClientWebPayCancel();
        // Exceptions are not caught here; any failure propagates out of main.
        cliente.cancelarTest();
    }
    
}
