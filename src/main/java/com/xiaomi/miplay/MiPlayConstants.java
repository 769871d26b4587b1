/*
 * Holds only compile-time constants: int codes grouped by name prefix for registration results,
 * play, role and device types, service replies, service types, connection errors, media format
 * presets, codec ids, command types and request results, plus two string keys. Nothing here keeps
 * state or runs logic. Java inlines static final primitives and string literals into every class
 * that reads them, so changing a value needs all readers recompiled. The same numbers recur across
 * groups, so a code only has meaning alongside the prefix it belongs to.
 */
package com.xiaomi.miplay;

/**
 * 投屏信息常量类
 */
public class MiPlayConstants {

    /**
     * Register and unregister results share 0 for success and 3 for unknown error, but 2 means
     * already registered here and not registered in the unregister set, so the two sets cannot be
     * swapped.
     */
    public static final int REGISTER_SERVICE_SUCCESS = 0;
    public static final int REGISTER_SERVICE_INVALID_SERVICE = 1;
    public static final int REGISTER_SERVICE_ALREADY_REGISTERED = 2;
    public static final int REGISTER_SERVICE_ERROR_UNKNOWN = 3;
    public static final int UNREGISTER_SERVICE_SUCCESS = 0;
    public static final int UNREGISTER_SERVICE_INVALID_SERVICE = 1;
    public static final int UNREGISTER_SERVICE_NOT_REGISTERED = 2;
    public static final int UNREGISTER_SERVICE_ERROR_UNKNOWN = 3;

    /**
     * Play, role and device types start at 1, so 0 is left outside every one of these sets.
     */
    public static final int PLAY_TYPE_MIRROR = 1;
    public static final int PLAY_TYPE_MEDIA = 2;

    public static final int ROLE_TYPE_SERVER = 1;
    public static final int ROLE_TYPE_CLIENT = 2;

    public static final int DEVICE_TYPE_COMPUTER = 1;
    public static final int DEVICE_TYPE_PHONE = 2;
    public static final int DEVICE_TYPE_TV = 3;

    /**
     * Reply codes are zero or positive with 0 as success, while the connection errors below are
     * all negative.
     */
    public static final int SERVICE_RESPOND_CODE_SUCCESS = 0;
    public static final int SERVICE_RESPOND_CODE_DEVICE_LOST = 1;
    public static final int SERVICE_RESPOND_CODE_PERMISSIONS_REFUSED = 2;
    public static final int SERVICE_RESPOND_CODE_SERVICE_NOT_SUPPORT = 3;
    public static final int SERVICE_RESPOND_CODE_FORMAT_NOT_SUPPORT = 4;
    public static final int SERVICE_RESPOND_CODE_SERVICE_OCCUPIED = 5;

    /**
     * Service types run from 1 to 6 with no gaps.
     */
    public static final int SERVICE_TYPE_MIRACAST = 1;
    public static final int SERVICE_TYPE_DLNA = 2;
    public static final int SERVICE_TYPE_AIRKAN = 3;
    public static final int SERVICE_TYPE_MIRACAST_QUICK = 4;
    public static final int SERVICE_TYPE_MIRACAST_LEBO = 5;
    public static final int SERVICE_TYPE_MIRACAST_5G = 6;

    /**
     * Every connection error is negative, from -1 to -5, so a sign test separates them from the
     * non-negative reply codes above.
     */
    public static final int SERVICE_CONNECTION_MICONNECT_ERROR = -1;
    public static final int SERVICE_CONNECTION_ERROR = -2;
    public static final int SERVICE_CONNECTION_ERROR_P2P = -3;
    public static final int SERVICE_CONNECTION_ERROR_RTSP = -4;
    public static final int SERVICE_CONNECTION_ERROR_NOTSUPPORTTV = -5;

    /**
     * Format 0 is auto and 1, 2, 3 are the custom entries for video, audio and image; the preset
     * ranges start above them.
     */
    public static final int SERVICE_FORMAT_TYPE_AUTO = 0;

    public static final int SERVICE_FORMAT_TYPE_VIDEO_CUSTOM = 1;

    /**
     * Video presets take 4 to 19 in four blocks of four, one block per resolution, each ordered by
     * the rates 15, 30, 60, 120. Example: 1920x1080 at 60 is its block start 12 plus index 2 in
     * that rate order, giving 14.
     */
    public static final int SERVICE_FORMAT_TYPE_VIDEO_720_480_15 = 4;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_720_480_30 = 5;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_720_480_60 = 6;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_720_480_120 = 7;

    public static final int SERVICE_FORMAT_TYPE_VIDEO_1280_720_15 = 8;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_1280_720_30 = 9;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_1280_720_60 = 10;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_1280_720_120 = 11;

    public static final int SERVICE_FORMAT_TYPE_VIDEO_1920_1080_15 = 12;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_1920_1080_30 = 13;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_1920_1080_60 = 14;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_1920_1080_120 = 15;

    public static final int SERVICE_FORMAT_TYPE_VIDEO_3840_2160_15 = 16;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_3840_2160_30 = 17;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_3840_2160_60 = 18;
    public static final int SERVICE_FORMAT_TYPE_VIDEO_3840_2160_120 = 19;

    /**
     * Audio custom is 2, inside the low range shared with the other custom entries, not inside the
     * 101 to 139 preset range.
     */
    public static final int SERVICE_FORMAT_TYPE_AUDIO_CUSTOM = 2;

    /**
     * Audio presets run 101 to 139 without gaps. The name suffix runs for the 16 middle value list
     * six rates, while the 24 and 32 runs list only 48000 and above, so the blocks differ in size.
     */
    public static final int SERVICE_FORMAT_TYPE_AUDIO_1_16_11025 = 101;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_1_16_22050 = 102;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_1_16_24000 = 103;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_1_16_44100 = 104;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_1_16_48000 = 105;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_1_16_96000 = 106;

    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_16_11025 = 107;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_16_22050 = 108;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_16_24000 = 109;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_16_44100 = 110;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_16_48000 = 111;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_16_96000 = 112;

    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_24_48000 = 113;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_24_96000 = 114;

    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_32_48000 = 115;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_32_96000 = 116;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_2_32_192000 = 117;

    /**
     * The 6 and 8 leading groups repeat the same pattern of suffixes as the 2 group, each taking
     * eleven codes.
     */
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_16_11025 = 118;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_16_22050 = 119;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_16_24000 = 120;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_16_44100 = 121;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_16_48000 = 122;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_16_96000 = 123;

    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_24_48000 = 124;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_24_96000 = 125;

    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_32_48000 = 126;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_32_96000 = 127;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_6_32_192000 = 128;

    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_16_11025 = 129;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_16_22050 = 130;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_16_24000 = 131;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_16_44100 = 132;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_16_48000 = 133;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_16_96000 = 134;

    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_24_48000 = 135;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_24_96000 = 136;


    /**
     * Value 139 is the last audio preset; a new one placed after it would keep the range
     * contiguous.
     */
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_32_48000 = 137;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_32_96000 = 138;
    public static final int SERVICE_FORMAT_TYPE_AUDIO_8_32_192000 = 139;

    /**
     * Image presets take 201 to 205 in rising resolution order, with custom at 3.
     */
    public static final int SERVICE_FORMAT_TYPE_IMAGE_CUSTOM = 3;
    public static final int SERVICE_FORMAT_TYPE_IMAGE_720_480 = 201;
    public static final int SERVICE_FORMAT_TYPE_IMAGE_1280_720 = 202;
    public static final int SERVICE_FORMAT_TYPE_IMAGE_1920_1080 = 203;
    public static final int SERVICE_FORMAT_TYPE_IMAGE_3840_2160 = 204;
    public static final int SERVICE_FORMAT_TYPE_IMAGE_7680_4320 = 205;

    /**
     * Codec ids are not sequential but fixed hex values, so they cannot be derived or iterated;
     * AUTO is 0x0, the same number as format AUTO.
     */
    public static final int SERVICE_FORMAT_CODEC_H265 = 0x12;
    public static final int SERVICE_FORMAT_CODEC_H264 = 0xB1;
    public static final int SERVICE_FORMAT_CODEC_WMV3_VC1 = 0xEA;
    public static final int SERVICE_FORMAT_CODEC_DTS = 0x82;
    public static final int SERVICE_FORMAT_CODEC_AC3 = 0x81;
    public static final int SERVICE_FORMAT_CODEC_AAC = 0x0f;
    public static final int SERVICE_FORMAT_CODEC_AUTO = 0x0;
    public static final int SERVICE_FORMAT_CODEC_JPG = 0xa0;
    public static final int SERVICE_FORMAT_CODEC_AVS = 0x42;

    /**
     * Command types run 1 to 9; from 4 on they come in request and respond pairs, each reply one
     * above its request, such as 6 and 7.
     */
    public static final int COMMAND_TYPE_GET_DEVICE_INFORMATION = 1;
    public static final int COMMAND_TYPE_REGISTER_DEVICE = 2;
    public static final int COMMAND_TYPE_UNREGISTER_DEVICE = 3;
    public static final int COMMAND_TYPE_REQUEST_DEVICE_LIST = 4;
    public static final int COMMAND_TYPE_RESPOND_DEVICE_LIST = 5;
    public static final int COMMAND_TYPE_REQUEST_SERVICE = 6;
    public static final int COMMAND_TYPE_RESPOND_SERVICE = 7;
    public static final int COMMAND_TYPE_REQUEST_STOP_SERVICE = 8;
    public static final int COMMAND_TYPE_RESPOND_STOP_SERVICE = 9;

    /**
     * Request results reuse 0 as success, but 2 here is unknown error, unlike 2 in the register
     * sets.
     */
    public static final int REQUEST_SERVICE_SUCCESS = 0;
    public static final int REQUEST_SERVICE_NOT_SUPPORT = 1;
    public static final int REQUEST_SERVICE_ERROR_UNKNOWN = 2;

    /**
     * Two string keys that differ only by the leading vendor. prefix on the second.
     */
    public static final String PROPERTY_QUICK_P2P = "wlan.miplay.quickp2p";
    public static final String PROPERTY_QUICK_P2P2 = "vendor.wlan.miplay.quickp2p";

}
