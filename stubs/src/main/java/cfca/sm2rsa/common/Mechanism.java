/*
 * Stand-in for the signing library's class of the same name, which can't be had here.
 */
package cfca.sm2rsa.common;

public class Mechanism {

    private final String mechanismType;

    /**
     * @param mechanismType a signature algorithm name such as SHA256withRSAEncryption
     */
    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public String getMechanismType() {
        return mechanismType;
    }
}
