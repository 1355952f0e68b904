package com.alrodor.identity.base;

public final class R {

    private R() {}


    public static final class string {

        public static final int identity_tip_compress = 2131952128;

        public static final int identity_tip_no_camera = 2131952129;

        public static final int identity_tip_permission_camera = 2131952130;

        public static final int identity_tip_permission_camera_storage = 2131952131;

        public static final int identity_tip_permission_storage = 2131952132;

        public static final int identity_tip_tips = 2131952133;

        public static final int identity_tip_type_not_image = 2131952134;

        public static final int identity_msg_crop_canceled = 2131951938;

        public static final int identity_msg_crop_failed = 2131951939;

        public static final int identity_msg_compress_failed = 2131951937;

        public static final int identity_msg_operation_canceled = 2131951940;

        public static final int identity_processing = 2131952126;

        public static final int identity_left_yaw_guide = 2131951907;

        public static final int identity_right_yaw_guide = 2131952127;

        public static final int identity_open_mouth = 2131952124;

        public static final int identity_final_handleing = 2131951878;

        public static final int identity_guide_ocr_3d_content = 2131951879;

        public static final int identity_guide_ocr_3d_title = 2131951880;

        public static final int identity_guide_ocr_nfc_msg = 2131951881;

        public static final int identity_guide_ocr_photo_msg = 2131951882;

        public static final int identity_guide_ocr_photo_title = 2131951883;

        public static final int identity_guide_ocr_scan_msg = 2131951884;

        public static final int identity_guide_ocr_scan_title = 2131951885;

        public static final int identity_guide_start_btn = 2131951886;

        public static final int identity_idv_distance_too_far = 2131951896;

        public static final int identity_idv_distance_too_close = 2131951895;

        public static final int identity_idv_distance_too_near_move_far = 2131951897;

        public static final int identity_idv_Too_far_move_closer = 2131951887;

        public static final int identity_idv_bad_pitch = 2131951891;

        public static final int identity_idv_approach_slowly = 2131951888;

        public static final int identity_idv_move_away_slowly = 2131951903;

        public static final int identity_idv_bad_brightness = 2131951889;

        public static final int identity_idv_bad_eye_openness = 2131951890;

        public static final int identity_idv_bad_quality = 2131951892;

        public static final int identity_idv_bad_yaw = 2131951893;

        public static final int identity_idv_blink_openness = 2131951894;

        public static final int identity_idv_face_comm_tips_text = 2131951898;

        public static final int identity_idv_face_init_text = 2131951899;

        public static final int identity_idv_is_blur = 2131951901;

        public static final int identity_idv_is_moving = 2131951902;

        public static final int identity_idv_stack_time = 2131951905;

        public static final int identity_idv_face_not_in_center = 2131951900;

        public static final int identity_idv_no_face = 2131951904;

        public static final int identity_idv_zface_processing = 2131951906;

        public static final int identity_message_box_btn_cancel_tip = 2131951908;

        public static final int identity_message_box_btn_confirm = 2131951909;

        public static final int identity_message_box_btn_exit = 2131951910;

        public static final int identity_message_box_btn_i_know = 2131951911;

        public static final int identity_message_box_btn_ok_tip = 2131951912;

        public static final int identity_message_box_btn_retry_exit = 2131951913;

        public static final int identity_message_box_btn_retry_ok = 2131951914;

        public static final int identity_message_box_message_retry_face_scan = 2131951922;

        public static final int identity_message_box_message_btn_retry_ok_time_out = 2131951915;

        public static final int identity_message_box_message_exit_tip = 2131951916;

        public static final int identity_message_box_message_no_camera_permission = 2131951918;

        public static final int identity_message_box_message_operation_fail = 2131951920;

        public static final int identity_message_box_message_operation_time_out = 2131951921;

        public static final int identity_message_box_message_retry_face_scan_time_out = 2131951923;

        public static final int identity_message_box_message_sys_error = 2131951924;

        public static final int identity_message_box_message_verify = 2131951925;

        public static final int identity_message_box_title_exit_tip = 2131951926;

        public static final int identity_message_box_title_no_camera_permission = 2131951928;

        public static final int identity_message_box_title_operation_fail = 2131951930;

        public static final int identity_message_box_title_operation_time_out = 2131951931;

        public static final int identity_message_box_title_retry_face_scan_time_out = 2131951933;

        public static final int identity_message_box_title_retry_face_scan = 2131951932;

        public static final int identity_message_box_title_sys_error = 2131951934;

        public static final int identity_message_box_title_verify = 2131951935;

        public static final int identity_message_box_message_network = 2131951917;

        public static final int identity_message_box_title_network = 2131951927;

        public static final int identity_message_box_message_not_support = 2131951919;

        public static final int identity_message_box_title_not_support = 2131951929;

        public static final int identity_message_face_is_occlusion = 2131951936;

        public static final int identity_face_too_more = 2131951877;

        public static final int identity_nfc_guide_title = 2131951949;

        public static final int identity_nfc_guide_content = 2131951948;

        public static final int identity_nfc_card_no = 2131951944;

        public static final int identity_nfc_birthday = 2131951942;

        public static final int identity_nfc_validity = 2131951966;

        public static final int identity_nfc_begin_read = 2131951941;

        public static final int identity_nfc_sure = 2131951964;

        public static final int identity_nfc_put_card_right_here = 2131951955;

        public static final int identity_nfc_read_time_out_exit = 2131951960;

        public static final int identity_nfc_choose_hint = 2131951945;

        public static final int identity_nfc_open_nfc_and_retry = 2131951954;

        public static final int identity_nfc_do_not_move_and_retry = 2131951946;

        public static final int identity_nfc_reading_do_not_move = 2131951962;

        public static final int identity_nfc_next_step = 2131951952;

        public static final int identity_nfc_read_success = 2131951958;

        public static final int identity_nfc_read_fail = 2131951956;

        public static final int identity_nfc_input_invalidity_err = 2131951950;

        public static final int identity_nfc_read_time_out = 2131951959;

        public static final int identity_nfc_read_reading = 2131951957;

        public static final int identity_nfc_title = 2131951965;

        public static final int identity_nfc_read_title = 2131951961;

        public static final int identity_nfc_error_info = 2131951947;

        public static final int identity_nfc_is_close = 2131951951;

        public static final int identity_nfc_ready_to_scan = 2131951963;

        public static final int identity_nfc_notice = 2131951953;

        public static final int identity_nfc_cancel = 2131951943;

        public static final int identity_nfc_vivo_read_card_not_open = 2131951967;

        public static final int identity_photo_album = 2131952125;

        public static final int identity_ocr_take = 2131952123;

        public static final int identity_ocr_alert_retry_text = 2131951972;

        public static final int identity_ocr_alert_exit_text = 2131951969;

        public static final int identity_ocr_alert_ok_text = 2131951971;

        public static final int identity_ocr_alert_cancel_text = 2131951968;

        public static final int identity_ocr_alert_title = 2131951974;

        public static final int identity_ocr_alert_net_message_error = 2131951970;

        public static final int identity_ocr_alert_scan_message_timeout = 2131951973;

        public static final int identity_ocr_alert_title_scan_out_date = 2131951978;

        public static final int identity_ocr_alert_title_photo_identity_fail = 2131951975;

        public static final int identity_ocr_alert_title_photo_identity_text_watermark = 2131951976;

        public static final int identity_ocr_alert_title_scan_single_timeout = 2131951979;

        public static final int identity_ocr_alert_title_scan_max_timeout = 2131951977;

        public static final int identity_ocr_result_info_edit_input_empty = 2131952111;

        public static final int identity_ocr_result_info_edit_continue_tips = 2131952108;

        public static final int identity_ocr_result_info_edit_form_error = 2131952109;

        public static final int identity_ocr_result_info_edit_form_error_small = 2131952110;

        public static final int identity_ocr_result_info_edit_message_drop = 2131952112;

        public static final int identity_ocr_result_info_net_empty = 2131952113;

        public static final int identity_ocr_result_info_net_id_error = 2131952115;

        public static final int identity_ocr_result_info_net_input_empty = 2131952116;

        public static final int identity_ocr_message_box_message_retry_scan_time_out = 2131951987;

        public static final int identity_aug_ocr_message_box_message_reopen = 2131951876;

        public static final int identity_ocr_message_box_title_camera_open_fail = 2131951988;

        public static final int identity_ocr_result_info_net_form_error = 2131952114;

        public static final int identity_ocr_result_info_net_name_error = 2131952117;

        public static final int identity_ocr_result_info_net_passportno_error = 2131952118;

        public static final int identity_ocr_mask_idcard_back_scan_tips = 2131951981;

        public static final int identity_ocr_mask_idcard_back_scan_tips_3d = 2131951982;

        public static final int identity_ocr_mask_idcard_front_scan_passport_tips = 2131951983;

        public static final int identity_ocr_mask_idcard_front_scan_tips = 2131951984;

        public static final int identity_ocr_mask_idcard_front_scan_tips_3d = 2131951985;

        public static final int identity_ocr_mask_idcard_scan_tips = 2131951986;

        public static final int identity_ocr_result_btn_txt = 2131951996;

        public static final int identity_ocr_result_btn_txt_reshoot = 2131951997;

        public static final int identity_ocr_result_id_id = 2131952034;

        public static final int identity_ocr_result_id_givenname = 2131952010;

        public static final int identity_ocr_result_id_surname = 2131952094;

        public static final int identity_ocr_result_id_middlename = 2131952067;

        public static final int identity_ocr_result_id_symbols = 2131952096;

        public static final int identity_ocr_result_id_nameCode = 2131952069;

        public static final int identity_ocr_result_id_name = 2131952068;

        public static final int identity_ocr_result_id_englishName = 2131952006;

        public static final int identity_ocr_result_id_givennameCN = 2131952011;

        public static final int identity_ocr_result_id_surnameCN = 2131952095;

        public static final int identity_ocr_result_id_address = 2131951998;

        public static final int identity_ocr_result_id_sex = 2131952090;

        public static final int identity_ocr_result_id_birthDate = 2131951999;

        public static final int identity_ocr_result_id_nationality = 2131952070;

        public static final int identity_ocr_result_id_blood = 2131952000;

        public static final int identity_ocr_result_id_religion = 2131952089;

        public static final int identity_ocr_result_id_passportNo = 2131952072;

        public static final int identity_ocr_result_id_countryCode = 2131952002;

        public static final int identity_ocr_result_id_job = 2131952039;

        public static final int identity_ocr_result_id_marriage = 2131952066;

        public static final int identity_ocr_result_id_issueDate = 2131952037;

        public static final int identity_ocr_result_id_expiryDate = 2131952007;

        public static final int identity_ocr_result_id_idNumber = 2131952035;

        public static final int identity_ocr_result_id_expirydate = 2131952008;

        public static final int identity_ocr_result_id_issueDate_expiryDate_not_null = 2131952038;

        public static final int identity_ocr_result_id_currentIssueDate = 2131952004;

        public static final int identity_ocr_result_id_isPermanent = 2131952036;

        public static final int identity_ocr_result_id_permanent_yes = 2131952084;

        public static final int identity_ocr_result_id_permanent_no = 2131952083;

        public static final int identity_ocr_result_id_firstIssueDate = 2131952009;

        public static final int identity_ocr_result_id_hong_kong_hint_englishName = 2131952023;

        public static final int identity_ocr_result_id_hong_kong_hint_name = 2131952028;

        public static final int identity_ocr_result_id_hong_kong_hint_nameCode = 2131952029;

        public static final int identity_ocr_result_id_hong_kong_hint_sex = 2131952030;

        public static final int identity_ocr_result_id_hong_kong_hint_birthDate = 2131952021;

        public static final int identity_ocr_result_id_hong_kong_hint_idNumber = 2131952026;

        public static final int identity_ocr_result_id_hong_kong_hint_symbols = 2131952031;

        public static final int identity_ocr_result_id_hong_kong_hint_currentIssueDate = 2131952022;

        public static final int identity_ocr_result_id_hong_kong_hint_firstIssueDate = 2131952025;

        public static final int identity_ocr_result_id_hong_kong_hint_isPermanent = 2131952027;

        public static final int identity_ocr_result_id_hong_kong_hint_example = 2131952024;

        public static final int identity_ocr_result_id_passport_hint_surname = 2131952081;

        public static final int identity_ocr_result_id_passport_hint_givenname = 2131952077;

        public static final int identity_ocr_result_id_passport_hint_nationality = 2131952078;

        public static final int identity_ocr_result_id_passport_hint_countryCode = 2131952075;

        public static final int identity_ocr_result_id_passport_hint_sex = 2131952080;

        public static final int identity_ocr_result_id_passport_hint_birthDate = 2131952074;

        public static final int identity_ocr_result_id_passport_hint_passportNo = 2131952079;

        public static final int identity_ocr_result_id_passport_hint_expiryDate = 2131952076;

        public static final int identity_ocr_result_id_passport_surname = 2131952082;

        public static final int identity_ocr_result_id_passport_givenname = 2131952073;

        public static final int identity_ocr_result_id_mainland_hint_name = 2131952061;

        public static final int identity_ocr_result_id_mainland_hint_sex = 2131952062;

        public static final int identity_ocr_result_id_mainland_hint_ethnicity = 2131952059;

        public static final int identity_ocr_result_id_mainland_hint_birthDate = 2131952058;

        public static final int identity_ocr_result_id_mainland_hint_address = 2131952057;

        public static final int identity_ocr_result_id_mainland_hint_idNumber = 2131952060;

        public static final int identity_ocr_result_id_mainland_name = 2131952064;

        public static final int identity_ocr_result_id_mainland_sex = 2131952065;

        public static final int identity_ocr_result_id_mainland_ethnicity = 2131952056;

        public static final int identity_ocr_result_id_mainland_birthDate = 2131952055;

        public static final int identity_ocr_result_id_mainland_address = 2131952054;

        public static final int identity_ocr_result_id_mainland_idNumber = 2131952063;

        public static final int identity_ocr_result_id_macao_hint_surname = 2131952049;

        public static final int identity_ocr_result_id_macao_hint_surnameCN = 2131952050;

        public static final int identity_ocr_result_id_macao_hint_givenname = 2131952044;

        public static final int identity_ocr_result_id_macao_hint_givennameCN = 2131952045;

        public static final int identity_ocr_result_id_macao_hint_sex = 2131952048;

        public static final int identity_ocr_result_id_macao_hint_birthDate = 2131952042;

        public static final int identity_ocr_result_id_macao_hint_idNumber = 2131952046;

        public static final int identity_ocr_result_id_macao_hint_placeOfBirth = 2131952047;

        public static final int identity_ocr_result_id_macao_hint_expiryDate = 2131952043;

        public static final int identity_ocr_result_id_macao_surname = 2131952052;

        public static final int identity_ocr_result_id_macao_surnamecn = 2131952053;

        public static final int identity_ocr_result_id_macao_givername = 2131952040;

        public static final int identity_ocr_result_id_macao_givernamecn = 2131952041;

        public static final int identity_ocr_result_id_macao_placeofbirth = 2131952051;

        public static final int identity_ocr_result_id_taiwan_hint_name = 2131952103;

        public static final int identity_ocr_result_id_taiwan_hint_sex = 2131952106;

        public static final int identity_ocr_result_id_taiwan_hint_birthDate = 2131952098;

        public static final int identity_ocr_result_id_taiwan_hint_idNumber = 2131952101;

        public static final int identity_ocr_result_id_taiwan_hint_placeOfIssue = 2131952105;

        public static final int identity_ocr_result_id_taiwan_hint_issueDate = 2131952102;

        public static final int identity_ocr_result_id_taiwan_hint_englishName = 2131952099;

        public static final int identity_ocr_result_id_taiwan_hint_expiryDate = 2131952100;

        public static final int identity_ocr_result_id_taiwan_hint_originOfIssue = 2131952104;

        public static final int identity_ocr_result_id_taiwan_name = 2131952107;

        public static final int identity_ocr_result_id_taiwan_englishname = 2131952097;

        public static final int identity_ocr_result_id_hong_kong_go_hint_issueDate = 2131952016;

        public static final int identity_ocr_result_id_hong_kong_go_hint_birthDate = 2131952012;

        public static final int identity_ocr_result_id_hong_kong_go_hint_idNumber = 2131952015;

        public static final int identity_ocr_result_id_hong_kong_go_hint_name = 2131952017;

        public static final int identity_ocr_result_id_hong_kong_go_hint_englishName = 2131952013;

        public static final int identity_ocr_result_id_hong_kong_go_hint_sex = 2131952020;

        public static final int identity_ocr_result_id_hong_kong_go_hint_expiryDate = 2131952014;

        public static final int identity_ocr_result_id_hong_kong_go_hint_originOfIssue = 2131952018;

        public static final int identity_ocr_result_id_hong_kong_go_hint_placeOfIssue = 2131952019;

        public static final int identity_ocr_result_id_hong_kong_return_hint_englishName = 2131952032;

        public static final int identity_ocr_result_id_hong_kong_return_hint_idNumber = 2131952033;

        public static final int identity_ocr_result_id_sex_m = 2131952092;

        public static final int identity_ocr_result_id_sex_f = 2131952091;

        public static final int identity_ocr_result_id_street = 2131952093;

        public static final int identity_ocr_result_id_county = 2131952003;

        public static final int identity_ocr_result_id_city = 2131952001;

        public static final int identity_ocr_result_id_district = 2131952005;

        public static final int identity_ocr_result_id_personal_name = 2131952085;

        public static final int identity_ocr_result_id_province = 2131952088;

        public static final int identity_ocr_result_id_originOfIssue = 2131952071;

        public static final int identity_ocr_result_id_placeOfIssue = 2131952087;

        public static final int identity_ocr_result_id_placeOfBirth = 2131952086;

        public static final int identity_ocr_result_top_tips = 2131952120;

        public static final int identity_ocr_result_title = 2131952119;

        public static final int identity_ocr_id_card_validity_tip = 2131951980;

        public static final int identity_ocr_scan = 2131952121;

        public static final int identity_ocr_scan_success_tips = 2131952122;

        public static final int identity_ocr_photo_fail_id_type_error_message = 2131951990;

        public static final int identity_ocr_photo_fail_id_type_error = 2131951989;

        public static final int identity_ocr_photo_fail_tips = 2131951991;

        public static final int identity_ocr_photo_submit_3d_tips = 2131951992;

        public static final int identity_ocr_photo_submit_back_tips = 2131951993;

        public static final int identity_ocr_photo_submit_bank_tips = 2131951994;

        public static final int identity_ocr_photo_submit_front_tips = 2131951995;

        private string() {}
    }
}
