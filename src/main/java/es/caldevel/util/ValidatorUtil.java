/*
 * Checks and formats national identity numbers: a RUT check-character test, mod-11 two-digit tests
 * for CNPJ- and CPF-style numbers, a DNI letter test, and a RUT formatter. Each numeric validator
 * strips separators from the part before the hyphen, splits it into one-character strings for a
 * private weighted-sum helper, and compares the derived check value with the text after the
 * hyphen. Only normalizaIdentificadoresPersonales changes state, rewriting the holder's identifier
 * on a DetalleVenta in place.
 */
package es.caldevel.util;

import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.IdentityCardType;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.exceptions.TicketingException;

public class ValidatorUtil {

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private ValidatorUtil() {
    }

    public static boolean rutValidator(String rut) {

        if (rut == null || rut.length() == 0) {
            return false;
        }

        // Exactly one hyphen is required: "1-2-3" gives three parts, and "123-" gives one because
        // split drops trailing empty strings.
        String[] rutDig = rut.split("-");
        if (rutDig.length != 2) {
            return false;
        }
        String rutModificado = rutDig[0];
        rutModificado = rutModificado.replaceAll("\\.", "");
        // Once the body is known to be all digits, the helpers' Integer.parseInt calls cannot
        // fail.
        if (!rutModificado.matches("\\d+")) {
            return false;
        }
        String[] vRut = rutModificado.split("");
        // Example "12.345.678-5": reversed digits 8,7,6,5,4,3,2,1 times weights 2,3,4,5,6,7,2,3
        // sum to 138; 138 % 11 = 6 and 11 - 6 = 5, which matches.
        int digitoControl = getValorDigitoControl(vRut);
        int resto = digitoControl % 11;
        String digito = String.valueOf(11 - resto);
        // A remainder of 0 gives 11, mapped to "0"; a remainder of 1 gives 10, mapped to "K". The
        // given check character is upper-cased, so "k" is also accepted.
        if (digito.equals("11")) {
            digito = "0";
        } else if (digito.equals("10")) {
            digito = "K";
        }
        boolean resultado = rutDig[1].toUpperCase().equals(digito);
        return resultado;
    }

    public static boolean cnpjValidator(String cpf) {

        if (cpf == null || cpf.length() == 0) {
            return false;
        }

        String[] cpfDig = cpf.split("-");
        if (cpfDig.length != 2) {
            return false;
        }

        String cpfModificado1 = cpfDig[0];
        cpfModificado1 = cpfModificado1.replaceAll("\\.", "");
        // Slashes are dropped as well as dots, so a CNPJ-style body may contain them.
        cpfModificado1 = cpfModificado1.replace("/", "");
        if (!cpfModificado1.matches("\\d+")) {
            return false;
        }

        String[] vCpf = cpfModificado1.split("");
        int digitoControl1 = getValorDigitoControlCnpj1(vCpf);
        int resto1 = digitoControl1 % 11;
        int digito1 = 11 - resto1;
        // Remainders 0 and 1 give 11 and 10, and both become check digit 0.
        if (digito1 > 9) {
            digito1 = 0;
        }

        int digitoControl2 = getValorDigitoControlCnpj2(vCpf);
        int resto2 = digitoControl2 % 11;
        int digito2 = 11 - resto2;
        if (digito2 > 9) {
            digito2 = 0;
        }
        String cadena = Integer.toString(digito1);
        cadena += Integer.toString(digito2);
        // The suffix must equal the two digits exactly, with no extra characters.
        boolean resultado = cpfDig[1].equals(cadena);
        return resultado;

    }

    public static boolean cpfValidator(String cpf) {
        if (cpf == null || cpf.length() == 0) {
            return false;
        }

        String[] cpfDig = cpf.split("-");
        if (cpfDig.length != 2) {
            return false;
        }

        String cpfModificado1 = cpfDig[0];
        cpfModificado1 = cpfModificado1.replaceAll("\\.", "");
        if (!cpfModificado1.matches("\\d+")) {
            return false;
        }

        String[] vCpf = cpfModificado1.split("");
        int digitoControl1 = getValorDigitoControlCpf1(vCpf);
        int resto1 = digitoControl1 % 11;
        int digito1 = 11 - resto1;
        if (digito1 > 9) {
            digito1 = 0;
        }

        int digitoControl2 = getValorDigitoControlCpf2(vCpf);
        // The second sum also weights the first check digit by 2, as if it were appended after the
        // body.
        int digitoEncontrado = digito1 * 2;
        digitoControl2 = digitoControl2 + digitoEncontrado;
        int resto2 = digitoControl2 % 11;
        int digito2 = 11 - resto2;
        if (digito2 > 9) {
            digito2 = 0;
        }
        // Example "111.444.777-35": the first sum is 162, 162 % 11 = 8, giving 3; the second is
        // 198 + 6 = 204, 204 % 11 = 6, giving 5, so "35" matches.
        String cadena = Integer.toString(digito1);
        cadena += Integer.toString(digito2);
        boolean resultado = cpfDig[1].equals(cadena);
        return resultado;

    }
    
	
    /**
     * Drops dots, hyphens and leading zeros, then regroups the body in threes from the right, with
     * the last character as the check after a hyphen.
     */
    public static String formatearRUT(String rutOriginal) throws TicketingException {
    	StringBuilder rut = new StringBuilder();
    	boolean beginning = true;
    	int i = 0;
    	char c;
    	while(i<rutOriginal.length()) {
    		c = rutOriginal.charAt(i);
    		if(((c != '.') && (c != '-')) ) {
    			if(beginning) {
					if(c != '0') {
						beginning = false;
						rut.append(c);
					}
				} else {
					rut.append(c);
				}
		    }
		    i++;
    	}
    	
    	// The body is every character but the last. Its length mod 3 sets the first block, and a
    	// multiple of three gives a block of three.
    	int numDigitFirstBlock=(rut.length()-1)%3;
    	int p=0;
    	
    	StringBuilder rutFinal = new StringBuilder();

    	if(numDigitFirstBlock==0)numDigitFirstBlock=3;
    	if(rut.length()>=1) {
    		// Example "012345678-5" becomes "123456785": first block "12", then ".345" and ".678",
    		// then "-5", giving "12.345.678-5".
    		rutFinal.append(rut.substring(p, numDigitFirstBlock));
    	} else {
    		// Input made up only of zeros, dots and hyphens leaves nothing to format and is
    		// rejected here.
    		throw new TicketingException(ErrorCode.ERR_TI_TICKET_DATA_ID_CARD_INVALID);
    	}
    	p=numDigitFirstBlock;

    	
    	while(p+3<rut.length()) {
    		rutFinal.append('.').append(rut.substring(p, p+3));
    		p+=3;
    	}
    	
    	rutFinal.append('-').append(rut.substring(rut.length()-1));
    	

    	return rutFinal.toString();
    }
	
	
	public static void normalizaIdentificadoresPersonales(DetalleVenta dv) throws TicketingException {
		// Only RUT-type holder identifiers are reformatted. Any exception from formatearRUT
		// propagates, and the identifier is left unchanged.
		if(dv.getTitularNif()!=null && dv.getTitularIdCardType().intValue() == IdentityCardType.RUT.intValue()) {
			dv.setTitularNif(formatearRUT(dv.getTitularNif()));
		}
	}

    /**
     * Returns a new array in reverse order; the input array is not modified.
     */
    private static String[] invertir(String[] array) {
        String invertir_int[] = new String[array.length];
        int maximo = array.length;
        String[] items = array;
        int length = array.length;
        for (int i = 0; i < length; ++i) {
            String element = items[i];
            invertir_int[maximo - 1] = element;
            --maximo;
        }
        return invertir_int;
    }

    private static int getValorDigitoControlCnpj1(String Cnpj[]) {
        int weight = 5;
        int cnpjSumado = 0;
        String[] items = Cnpj;
        int length = Cnpj.length;
        for (int i = 0; i < length; ++i) {
            String digRut = items[i];
            int valorDigito = Integer.parseInt(digRut) * weight;
            cnpjSumado += valorDigito;
            // Weights run 5,4,3,2, then reset to 9 and count down to 2 again.
            if (weight >= 3) {
                --weight;
            } else {
                weight = 9;
            }
        }
        return cnpjSumado;
    }

    private static int getValorDigitoControlCnpj2(String Cnpj[]) {
        int weight = 6;
        int cnpjSumado = 0;
        String[] items = Cnpj;
        int length = Cnpj.length;
        for (int i = 0; i < length; ++i) {
            String digRut = items[i];
            int valorDigito = Integer.parseInt(digRut) * weight;
            cnpjSumado += valorDigito;
            if (weight >= 3) {
                --weight;
            } else {
                weight = 9;
            }
        }
        // Recomputes the first check digit and adds it with weight 2, so callers need only the
        // body digits.
        int Digito1 = getValorDigitoControlCnpj1(Cnpj);
        int resto1 = Digito1 % 11;
        Digito1 = 11 - resto1;
        if (Digito1 > 9) {
            Digito1 = 0;
        }
        Digito1 = Digito1 * 2;
        cnpjSumado = cnpjSumado + Digito1;
        return cnpjSumado;
    }

    private static int getValorDigitoControlCpf1(String Cpf[]) {
        // Weights count down from 10 without wrapping, one per body digit.
        int weight = 10;
        int cpfSumado = 0;
        String[] items = Cpf;
        int length = Cpf.length;
        for (int i = 0; i < length; ++i) {
            String digRut = items[i];
            int valorDigito = Integer.parseInt(digRut) * weight;
            cpfSumado += valorDigito;
            --weight;
        }
        return cpfSumado;
    }

    private static int getValorDigitoControlCpf2(String Cpf[]) {
        // Same as the first CPF sum, but the weights start at 11.
        int weight = 11;
        int cpfSumado = 0;
        String[] items = Cpf;
        int length = Cpf.length;
        for (int i = 0; i < length; ++i) {
            String digRut = items[i];
            int valorDigito = Integer.parseInt(digRut) * weight;
            cpfSumado += valorDigito;
            --weight;
        }
        return cpfSumado;
    }

    private static int getValorDigitoControl(String vRut[]) {
        // RUT weights start at the rightmost digit, which is why the digits are reversed first.
        String rutInvertido[] = invertir(vRut);
        int weight = 2;
        int rutSumado = 0;
        String[] items = rutInvertido;
        int length = rutInvertido.length;
        for (int i = 0; i < length; ++i) {
            String digRut = items[i];
            int valorDigito = Integer.parseInt(digRut) * weight;
            rutSumado += valorDigito;
            // After weight 7 it goes to 1 and the increment below makes it 2, so weights cycle 2
            // to 7.
            if (weight == 7) {
                weight = 1;
            }
            ++weight;
        }
        return rutSumado;
    }
    
    
    public static boolean dniValidator(String dni){
        
        // Only nine characters ending in a letter are checked further. A null argument is not
        // handled here.
        if(dni.length()==9 && Character.isLetter(dni.charAt(8))){
            
            String letraMayuscula = dni.substring(8).toUpperCase();
            // soloNumeros runs first, and the short-circuit keeps letraDNI's parseInt from seeing
            // a non-digit.
            if(!soloNumeros(dni) || !letraDNI(dni).equals(letraMayuscula)){
                return false;
            } else{
                return true;
            }
        }else{
            return false;
        }
    }
    
    private static boolean soloNumeros(String dni){
        
        int i,j = 0;
        String numero = "";
        StringBuilder miDNI = new StringBuilder();
        String[] unoNueve = {"0","1","2","3","4","5","6","7","8","9"};
        
        // Scans every character but the last. Each digit matches exactly one table entry, so the
        // count equals the number of digits.
        for (i=0;i<dni.length()-1;i++){
            numero = dni.substring(i,i+1);
            for (j=0;j<unoNueve.length;j++){
                
                if (numero.equals(unoNueve[j])){
                    miDNI.append(unoNueve[j]);
                }
            }
        }
        
        // With the caller's length of nine, a count of eight means the first eight characters are
        // all digits.
        if(miDNI.toString().length()!=8){
            return false;
        } else{
            return true;
        }
    }
    
    private static String letraDNI(String dni){
        
        int miDNI = Integer.parseInt(dni.substring(0, 8));
        String[] asignacionLetra = {"T","R","W","A","G","M","Y","F","P","D","X","B","N","J","Z","S","Q","V","H","L","C","K","E"};
        String miLetra;
        
        // Example "12345678Z": 12345678 % 23 = 14, and index 14 of the 23-letter table is "Z".
        int resto = miDNI%23;
        miLetra = asignacionLetra[resto];
        
        return miLetra;
    }
}
