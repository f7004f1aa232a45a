package radio.client;

/**
 * The service's addresses, the partner login and the Blowfish keys of one partner account.
 * Their values are not in this source, so both accounts are left empty; the addresses are those of
 * the "axpandora_url" setting, which JalrarenMediaPlayer puts in.
 */
public final class PartnerConfig {
    public static final PartnerConfig STANDARD = new PartnerConfig(null, null, null, null, null, null, null);
    public static final PartnerConfig ENTERPRISE = new PartnerConfig(null, null, null, null, null, null, null);

    public String baseUrl;
    public String secureBaseUrl;
    public final String partnerUsername;
    public final String partnerPassword;
    public final String deviceModel;
    public final String encryptKey;
    public final String decryptKey;

    public PartnerConfig(String baseUrl, String secureBaseUrl, String partnerUsername, String partnerPassword,
                         String deviceModel, String encryptKey, String decryptKey) {
        this.baseUrl = baseUrl;
        this.secureBaseUrl = secureBaseUrl;
        this.partnerUsername = partnerUsername;
        this.partnerPassword = partnerPassword;
        this.deviceModel = deviceModel;
        this.encryptKey = encryptKey;
        this.decryptKey = decryptKey;
    }
}
