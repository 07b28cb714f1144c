/*
 * Holds shared numeric codes and a few strings, with no behaviour of its own: message header
 * values, attribute type codes, option values for those attributes, an address list, two enums and
 * a file name. Several groups reuse the same numbers across categories. For example, 0x201 is both
 * the switch-details response and the dialer opcode, and 12 to 14 are both attribute codes and
 * call-mode values. A bare number therefore cannot say which constant was meant. Many codes exceed
 * 0xFF, so any field carrying them needs more than one byte.
 */
package com.valvilix.provisioning;

//various constants used in the product
public class ConfigurationConstants {
    
    //configuration 2nd byte header
    public static final int CONFIGURATION_REQUEST_ID = 0x100;  
    /**
     * CONFIGURATION_RESPONSE_ID (0x200) equals MSG_TYPE_REGISTER_MSG_RESPONSE, and
     * CONFIGURATION_REQUEST_ID (0x100) equals MSG_TYPE_REGISTER_MSG, so configuration and
     * registration headers use the same two numbers.
     */
    public static final int CONFIGURATION_RESPONSE_ID = 0x200;
    public static final int CONFIGURATION_RESPONSE_ID_ERROR_DETAILS = 0x400;
    /**
     * Same value as DIALER_OPCODE (0x201), so a comparison against either name matches the same
     * number.
     */
    public static final int CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS = 0x201;
    /**
     * 0x203 is also DIALER_INTERNET, so this response code and that dialer value cannot be told
     * apart by number alone.
     */
    public static final int CONFIG_RESPONSE_BRAND_EXPIRED = 0x203;    // opcode for expired brand
    /**
     * 0x205 is also DIALER_MODEL_NUMBER.
     */
    public static final int CONFIG_RESPONSE_ID_DIALER_VALIDATION_FAILED = 0x205;
    /**
     * 0x500 equals MSG_TYPE_ERROR, and the invalid-request code sits three above it at 0x503.
     */
    public static final int ERROR_INVAILD_OPCODE = 0x500;
    public static final int ERROR_INVALID_REQUEST = 0x503;
    /**
     * The IP, version and MAC identifiers are 0x102, 0x101 and 0x103, so with the request id 0x100
     * they form a consecutive run, though they are declared out of numeric order.
     */
    public static final int IP_ADDRESS_ID = 0x102;
    public static final int VERSION_ID = 0x101;
    public static final int MAC_ADDRESS_ID = 0x103;
    public static final int DIALER_OPCODE = 0x201;
    
    /**
     * 0x707 stands apart from the 0x1xx to 0x5xx header values used elsewhere in this class.
     */
    public static final int REGISTER_MSG_RESPONSE_SUCCESS = 0x707;    
    //register message 2nd byte header
    public static final int MSG_TYPE_REGISTER_MSG = 0x100;
    public static final int MSG_TYPE_REGISTER_MSG_RESPONSE = 0x200;
    /**
     * Equal to ERROR_INVAILD_OPCODE, so both names match an error header of 0x500.
     */
    public static final int MSG_TYPE_ERROR = 0x500;
    
    //balance message opcode
    public static final int BALANCE_PROTOCOL = 5;
    /**
     * BALANCE_PROTOCOL and BALANCE are both 5 and compare equal. CONFIGURATION_BALANCE (3) equals
     * BYTESAVER_BALANCE_SERVER_IP.
     */
    public static final int BALANCE = 5;
    public static final int CONFIGURATION_BALANCE = 3;
    
    //switch details
    public static final int SWITCH_IP = 1;
    /**
     * SWITCH_IP and SWITCH_PORT are 1 and 2, the same small numbers used as option values in
     * several groups below.
     */
    public static final int SWITCH_PORT = 2;
    
    //arrays to hold the provisioning server and the balance server 
    public static final String IP[] = {"203.0.113.10","203.0.113.11",
    		"203.0.113.12","203.0.113.13","203.0.113.14"};
    
    //provisioning exception levels
    public enum ExceptionType{HARD_CODED_EX,PROV_PROXY_EX,GOOGLE_DNS_EX,NEW_DOMAIN_EX,SAVED_DNS_EX,DNS_EX,NONE};
    /**
     * ExceptionType on the line above lists seven levels, with NONE last at ordinal 6. RequestType
     * has exactly two values, so any switch over it has just these two cases.
     */
    public enum RequestType{PROV,BALANCE};
    
	//config file name
    public final static String CONFIG_FILE_NAME = "CONFIG.cfg";
    /**
     * Both strings are compile-time constants. EnableTCP holds the text of its own name.
     */
    public final static String EnableTCP = "EnableTCP";
    
    //defines for encryption and descryption type
    public final static int PACKET_ENCRYPTION_DISABLED = 0;
    /**
     * These packet encryption modes, 0 to 3, use the same numbering as the PAYLOAD_ENCRYPTION_*
     * modes, so a mode value compares equal against either set.
     */
    public final static int PACKET_ENCRYPTION_FIXED_KEY = 1;
    public final static int PACKET_ENCRYPTION_DISTRIBUTED_KEY = 2;
    public final static int PACKET_ENCRYPTION_CONTINIOUS_KEY = 3; 
    
    //ptime, levels and flags
    public static final int ENCODING_PTIME = 101;
    /**
     * 0x11 is 17, one below ATTR_TYPE_SPEAKER_LEVEL (18).
     */
    public static final int ATTR_TYPE_MIC_LEVEL = 0x11;
    public static final int UPDATE_FLAG_VALUE = 0x67;  
    public static final int ATTR_TYPE_BALANCE_PROXY_FLAG = 250;       //0xfa
    /**
     * BRAND_NAME (12) has the same number as CALLMODE_UDP_SRS, just as HEADER (13) and FOOTER (14)
     * match CALLMODE_UDP_SR_SS and CALLMODE_UDP_SR_MS.
     */
    public static final int BRAND_NAME = 12;
    
    //Dialer values
    public static final int DIALER_IMEI = 0x202;
    /**
     * The dialer values run consecutively from 0x202 to 0x207 after DIALER_OPCODE 0x201, and 0x203
     * and 0x205 repeat response codes declared above.
     */
    public static final int DIALER_INTERNET = 0x203;
    public static final int DIALER_MANUFACTURER = 0x204;
    public static final int DIALER_MODEL_NUMBER = 0x205;
    public static final int DIALER_ANDROID_VERSION = 0x206;
    public static final int DIALER_SIM_TYPE = 0x207;
    
    //byte saver account
    public static final int BYTESAVER_BALANCE_SERVER_IP = 0x3;
    public static final int BYTESAVER_BALANCE_SERVER_PORT = 0x4;
    public static final int BYTESAVER_SIGNALLING_TRANSPORT_MODE = 0x16;
    /**
     * Priority is 0x15 but is declared after transport mode 0x16. In numeric order the signalling
     * codes run from 0x15 to 0x1F, just below CONFIG_SIGNALLING_MODE at 0x20.
     */
    public static final int BYTESAVER_SIGNALLING_PRIORITY = 0x15;
    public static final int BYTESAVER_SIGNALLING_APPLICATION_MODE = 0x17;
    public static final int BYTESAVER_SIGNALLING_ENABLED = 0x18;
    public static final int BYTESAVER_SIGNALLING_IP = 0x19;
    public static final int BYTESAVER_SIGNALLING_RANGEFLAG = 0x1A;
    public static final int BYTESAVER_SIGNALLING_PORT_START = 0x1B;
    public static final int BYTESAVER_SIGNALLING_PORT_END = 0x1C;
    public static final int BYTESAVER_SIGNALLING_PORT3 = 0x1D;
    public static final int BYTESAVER_SIGNALLING_PORT4 = 0x1E;
    public static final int BYTESAVER_SIGNALLING_PORT5 = 0x1F;
    /**
     * 0x511 and 0x514 to 0x516 do not fit in one byte, unlike the 0x3 to 0x1F codes of this group.
     */
    public static final int BYTESAVER_MEDIA_RTP_SINGLE_SEND_SINGLE_RECEIVE = 0x511;
    public static final int BYTESAVER_ALARM_SERVER_IP = 0x514;
    public static final int BYTESAVER_ALARM_SERVER_PORT = 0x515;
    public static final int OPCODE_CHANGE_OPTION = 0x516;
    
    //Alternate proxy constants
    public static final int ATTR_ALTERNATE_PROXY_ENABLE = 0x4d2;
    public static final int ATTR_TYPE_HIT_ON_ALTERNATE_PROV_PROXY = 210;
    public static final int ATTR_TYPE_PROV_PROXY_FLAG = 15;
    
    //attribute type of provisioning
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_TRANSPORT_PROTOCOL = 200;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PACKET_ENCODING_TYPE = 211;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_APPLICATION_PROTOCOL = 201;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_RELAY_IP = 202;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT_RANGE_FLAG = 203;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT1 = 204;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT2 = 205;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT3 = 206;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT4 = 207;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PORT5 = 208;
    public static final int ATTR_TYPE_ALTERNATE_PROV_PROXY_PRIORITY = 209;
    
    //Bridge server constants
    public static final int ATTR_TYPE_BRIDGE_TYPE = 400;
    public static final int ATTR_TYPE_BRIDGE_IP = 401;
    public static final int ATTR_TYPE_BRIDGE_PORT = 402;
    public static final int ATTR_TYPE_BRIDGE_KEY = 403;
    public static final int ATTR_TYPE_BRIDGE_MARKER = 404;        
    
    //signaling protocol types
    public static final int APP_PROTO_UDP = 0;
    public static final int APP_PROTO_TCP = 1;
    public static final int APP_PROTO_SSL = 2;
    public static final int APP_PROTO_HTTP = 3;
    public static final int APP_PROTO_PTLS = 4;
    public static final int APP_PROTO_QUIC = 5;
    
    //actions to be taken on hitting alternate ports
    public static final int ACTION_NONE = 0;
    public static final int ACTION_ECHO_INSTANT = 1;
    public static final int ACTION_DROP = 2;
    public static final int ACTION_FORWARD = 3;
    public static final int ACTION_ECHO_AFTER_TIME = 4;
    public static final int ACTION_PROVISIONING_PROXY = 5;
    public static final int ACTION_BALANCE_PROXY = 6;
    
    //deciding variable for sip encoding
    public static final int ATTR_TYPE_SIP_PROXY_CONFIG_STRING = 104;
    
    //default IVR variable
    public final static int CONFIG_DIALER_CHECKSUM_FAILED = 1;
    /**
     * CONFIG_IVR (7) is declared before CONFIG_SILENCE_SUPPRESSION (6), so this group's values are
     * 1, 6, 7 and 8.
     */
    public final static int CONFIG_IVR = 7;
    public final static int CONFIG_SILENCE_SUPPRESSION = 6;
    public final static int CONFIG_FRAME_COUNT = 8;
    public final static int CONFIG_PROVISIONING_STRING=0x64;
    
    public final static int CUSTOM_LINK = 0x66;  
    
    //Signalling options dialed in from account
    public static final int CONFIG_TUNNEL_VERSION = 0x25;
    public static final int CONFIG_REG_INTERVAL = 0x27;
    public static final int CONFIG_PPRC = 0x26;
    public static final int CONFIG_PORT_SELECTION = 0x28;
    public static final int CONFIG_DUMMY_PACKET = 0x29;
    public static final int CONFIG_DUMMY_PACKET_INTERVAL = 0x2a;
    public static final int CONFIG_DUMMY_PACKET_START = 0x2b;
    public static final int CONFIG_DUMMY_PACKET_END = 0x2c;
    public static final int CONFIG_SIGNALLING_MODE = 0x20;
    public static final int CONFIG_SIGNALLING_PACKETS_PER_CHILD = 0x22;
    public static final int CONFIG_SIGNALLING_CHILD_COUNT = 0x21;
    public static final int ENCRYPTION_TYPE = 0x23;
    public static final int ENCRYPTION_KEY = 0x24;
    
    //daily registeration constants
    public static final int CONFIG_REGISTRAR_ENABLED = 0x96;
    public static final int CONFIG_REGISTRAR_SERVER_IP = 0x97;
    public static final int CONFIG_REGISTRAR_SERVER_PORT = 0x98;
    public static final int CONFIG_REGISTRAR_SERVER_PROTOCOL = 0x99;
    public static final int CONFIG_REGISTRATION_MSG_INTERVAL = 0x9a;
    
    //provisioning values    
    public static final int CALL_MODE = 0x34;
    public static final int DIFF_IP_FOR_SEND_RECV = 0x36;
    public static final int TER_CALL_MODE = 0x35;
    public static final int ORG_PAYLOAD_FRAME_COUNT = 0x38;   
    public static final int ORG_SEND_PACKET_MULTIPLIER = 0x39;
    public static final int PAYLOAD_RANDOM = 0x37;
    public static final int TER_PAYLOAD_FRAME_COUNT = 0x3A;
    public static final int TER_SEND_PACKET_MULTIPLIER = 0x3B;
    
    //call mode constants
    public static final int CALLMODE_UDP_SRS = 12;
    public final static int CALLMODE_UDP_SR_SS = 13;
    public final static int CALLMODE_UDP_SR_MS = 14;
    public final static int CALLMODE_UDP_MR_SS = 15;
    public final static int CALLMODE_UDP_MR_MS = 16;
    public final static int CALLMODE_UDP_MRS = 17;
    public final static int CALLMODE_UDP_SRS_DU = 18;
    
    //Payload skip redundency
    public static final int ORG_JITTER_BUFFER = 0x49;
    public static final int ORG_NUMOFPORTS  = 0x4A;
    public static final int ORG_PACKET_PER_PORT  = 0x4B;
    public static final int TER_NUMOFPORTS = 0x4D;
    public static final int TER_PACKET_PER_PORT = 0x4E;    
    public static final int CONFIG_RANDOM_PACKET_PER_ORGCHILD = 0x4C;
    public static final int CONFIG_RANDOM_PACKET_PER_TERCHILD = 0x4f;
        
    //payload encryption
    public static final int PAYLOAD_ENCRYPTION = 0x3f;
    public static final int PAYLOAD_ENCRYPTION_KEY = 0x40;
    public static final int PAYLOAD_ENCRYPTION_DISABLED = 0;
    public static final int PAYLOAD_ENCRYPTION_FIXED_KEY = 1;
    public static final int PAYLOAD_ENCRYPTION_DISTRIBUTED_KEY = 2;
    public static final int PAYLOAD_ENCRYPTION_CONTINIOUS_KEY = 3;
    public static final int MINIMUM_PACKET_LEN = 4;
    
    //jumble value
    public static final int PAYLOAD_JUMBLE = 0x3c;
    public static final int JUMBLE_DISABLED = 0;
    public static final int JUMBLE_BYTE = 1;
    public static final int JUMBLE_ODD_EVEN = 2;
    public static final int JUMBLE_REVERSE = 3;
    
    //sequence and timestamp changes value
    public static final int SEQUENCE_POSITION = 0x3d;
    public static final int SEQUENCE_INCREMENT = 0x3e;
    public static final int SEQUENCE_AT_START = 1;
    public static final int SEQUENCE_AT_MIDDLE = 3;
    public static final int SEQUENCE_AT_END = 2;
    public static final int SEQUENCE_AT_RANDOM = 4;
    public final static int SEQUENCE_INC_NORMAL = 1;
    public static final int SEQUENCE_INC_PRIME = 2;
    
    //RTP random headers,payload and footers
    public static final int HEADER = 13;
    public static final int HEADER_DISABLED = 0;
    public static final int HEADER_FIXED = 1;
    public static final int HEADER_PADDING = 2;
    
    public static final int FOOTER = 14;
    public static final int FOOTER_DISABLED = 0;
    public static final int FOOTER_FIXED = 1;    
    public static final int FOOTER_PADDING = 2;
    
    //Common parameters values in signalling and media
    public static final int PACKET_ENCRYPTION = 0x47;
    public static final int PACKET_ENCRYPTION_KEY = 0x48;
    
    //RTP random data
    public static final int RTP_ENCRYPTION_ENABLED = 0x33;   
    public static final int RTP_HEADER = 0x41;
    public static final int RTP_HEADER_KEY = 0x42;
    public static final int RTP_HEADER_MAX_LEN = 0x43;
    
    public static final int RTP_FOOTER = 0x44;
    public static final int RTP_FOOTER_KEY = 0x45;
    public static final int RTP_FOOTER_MAX_LEN = 0x46;
    
    //Signalling random data
    public static final int ATTR_TYPE_CTO = 0x53;
    public static final int ATTR_TYPE_CKAD = 0x2e;
    public static final int ATTR_TYPE_FOOTER_TYPE = 0x2f;
    public static final int ATTR_TYPE_FOOTER_MIN_LEN = 0x30;
    public static final int ATTR_TYPE_FOOTER_MAX_LEN = 0x31;
    public static final int ATTR_TYPE_KAM_TYPE = 0x50;
    public static final int ATTR_TYPE_KAM_MIN_LEN = 0x51;
    public static final int ATTR_TYPE_KAM_MAX_LEN = 0x52;
    public static final int ATTR_TYPE_MEDIA_CARRIER_TYPE = 0x54;
    public static final int ATTR_TYPE_MEDIA_PACKET_ENCODING_TYPE = 0x55;
    /**
     * These two are typed byte rather than int. 0x56 and 0x57 fit in a signed byte, and
     * comparisons with int values widen them unchanged.
     */
    public static final byte ATTR_TYPE_MEDIA_CHILD_SELECTION_POLICY_ORG = 0x56;
    public static final byte ATTR_TYPE_MEDIA_CHILD_SELECTION_POLICY_TER = 0x57;
    public static final int ATTR_TYPE_PRPC = 0x2d;
    
    //signalling sni values
    public static final int ATTR_TYPE_SIGNAL_CARRIER_TYPE = 0x130;
    public static final int ATTR_TYPE_PROXY_IP = 0x12c;
    public static final int ATTR_TYPE_PROXY_PORT = 0x12d;
    public static final int ATTR_TYPE_PROXY_APPLICATION_PROTOCOL = 0x12e;
    public static final int ATTR_TYPE_PROXY_TRANSPORT_PROTOCOL = 0x12f;
    
    //Media values
    public static final int ATTR_TYPE_SPEAKER_LEVEL = 18;
    
    //Media sni values
    public static final int ATTR_TYPE_MEDIA_SNI = 0x160;
    public static final int ATTR_TYPE_MEDIA_HEADER = 0x162;
    public static final int ATTR_TYPE_MEDIA_START_DELIMITER = 0x165;
    public static final int ATTR_TYPE_MEDIA_END_DELIMITER = 0x166;
    
    public static final int ATTR_TYPE_SIGNALING_SNI = 0x15f;
    
    public static final int ATTR_TYPE_SIGNALING_PACKET_ENCODING_TYPE = 0x131;
    public static final int ATTR_TYPE_SIGNALING_HEADER = 0x161;
    public static final int ATTR_TYPE_SIGNALING_START_DELIMITER = 0x163;
    public static final int ATTR_TYPE_SIGNALING_END_DELIMITER = 0x164;
    
    //signalling 
    public static final int ATTR_TYPE_SIGNALING_PACKET_ENCODING_TYPE_SNI_PROPERTIES = 0x167;
}
