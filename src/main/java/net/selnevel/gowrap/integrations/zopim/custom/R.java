package net.selnevel.gowrap.integrations.zopim.custom;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int net_selnevel_chat_outline_button = 0x7f060123;
        public static final int net_selnevel_chat_outline_button_disabled = 0x7f060124;

        private color() {
        }
    }

    public static final class drawable {
        public static final int net_selnevel_chat_agent_profile_placeholder = 0x7f0800fa;
        public static final int net_selnevel_chat_attachment_icon = 0x7f0800fb;
        public static final int net_selnevel_chat_back_button_icon = 0x7f0800fc;
        public static final int net_selnevel_chat_bullet_icon = 0x7f0800fd;
        public static final int net_selnevel_chat_close_button_icon = 0x7f0800fe;
        public static final int net_selnevel_chat_outline_button = 0x7f0800ff;
        public static final int net_selnevel_chat_outline_button_disabled = 0x7f080100;
        public static final int net_selnevel_chat_person_button_icon = 0x7f080101;
        public static final int net_selnevel_chat_rate_bad_selected = 0x7f080102;
        public static final int net_selnevel_chat_rate_bad_unselected = 0x7f080103;
        public static final int net_selnevel_chat_rate_good_selected = 0x7f080104;
        public static final int net_selnevel_chat_rate_good_unselected = 0x7f080105;
        public static final int net_selnevel_chat_rounded_corner_for_agent = 0x7f080106;
        public static final int net_selnevel_chat_rounded_corner_for_visitor = 0x7f080107;
        public static final int net_selnevel_chat_send_message_icon = 0x7f080108;
        public static final int net_selnevel_chat_shadow = 0x7f080109;

        private drawable() {
        }
    }

    public static final class id {
        public static final int agentName = 0x7f090052;
        public static final int agentTextView = 0x7f090053;
        public static final int attachmentThumbnailImageView = 0x7f09005c;
        public static final int backButton = 0x7f090069;
        public static final int cellImageView = 0x7f090084;
        public static final int chatOption = 0x7f09008a;
        public static final int closeButton = 0x7f090090;
        public static final int editText = 0x7f0900bd;
        public static final int fragment = 0x7f0900d6;
        public static final int imageView = 0x7f09012b;
        public static final int listView = 0x7f090140;
        public static final int messageTextView = 0x7f09014b;
        public static final int net_selnevel_zopim_header_bar = 0x7f0901b3;
        public static final int net_selnevel_zopim_input_section = 0x7f0901b4;
        public static final int optionBulletImageView = 0x7f0901c3;
        public static final int optionLabelTextView = 0x7f0901c4;
        public static final int optionsLinearLayout = 0x7f0901c7;
        public static final int profileIcon = 0x7f0901d7;
        public static final int progressBar = 0x7f0901dc;
        public static final int rateBadImageView = 0x7f0901ec;
        public static final int rateGoodImageView = 0x7f0901ed;
        public static final int secondMainLayout = 0x7f090222;
        public static final int sendButton = 0x7f09022c;
        public static final int switchButton = 0x7f09024b;
        public static final int textView = 0x7f09025d;

        private id() {
        }
    }

    public static final class layout {
        public static final int net_selnevel_chat_activity_main = 0x7f0c0083;
        public static final int net_selnevel_chat_fragment_chat = 0x7f0c0084;
        public static final int net_selnevel_chat_fragment_image_view = 0x7f0c0085;
        public static final int net_selnevel_chat_item_agent_layout = 0x7f0c0086;
        public static final int net_selnevel_chat_item_empty_layout = 0x7f0c0087;
        public static final int net_selnevel_chat_item_notification_layout = 0x7f0c0088;
        public static final int net_selnevel_chat_item_option_sublayout = 0x7f0c0089;
        public static final int net_selnevel_chat_item_rating_layout = 0x7f0c008a;
        public static final int net_selnevel_chat_item_visitor_layout = 0x7f0c008b;

        private layout() {
        }
    }

    public static final class string {
        public static final int chat_session_timeout_message = 0x7f110026;
        public static final int net_selnevel_chat_agent_typing_message = 0x7f1100e6;
        public static final int net_selnevel_chat_already_rated_message = 0x7f1100e7;
        public static final int net_selnevel_chat_attachment_thumbnail_description = 0x7f1100e8;
        public static final int net_selnevel_chat_back_button_description = 0x7f1100e9;
        public static final int net_selnevel_chat_cancel_button_caption = 0x7f1100ea;
        public static final int net_selnevel_chat_close_button_description = 0x7f1100eb;
        public static final int net_selnevel_chat_end_button_caption = 0x7f1100ec;
        public static final int net_selnevel_chat_error_sending_picture_message = 0x7f1100ed;
        public static final int net_selnevel_chat_exit_alert_dialog_message = 0x7f1100ee;
        public static final int net_selnevel_chat_exit_alert_dialog_title = 0x7f1100ef;
        public static final int net_selnevel_chat_image_too_big_message = 0x7f1100f0;
        public static final int net_selnevel_chat_message_input_hint = 0x7f1100f1;
        public static final int net_selnevel_chat_option_bullet_description = 0x7f1100f2;
        public static final int net_selnevel_chat_rate_bad_description = 0x7f1100f3;
        public static final int net_selnevel_chat_rate_good_description = 0x7f1100f4;
        public static final int net_selnevel_chat_rate_message = 0x7f1100f5;
        public static final int net_selnevel_chat_send_button_description = 0x7f1100f6;
        public static final int net_selnevel_chat_switch_button_description = 0x7f1100f7;
        public static final int net_selnevel_chat_title = 0x7f1100f8;
        public static final int net_selnevel_chat_vip_only_message = 0x7f1100f9;

        private string() {
        }
    }

    public static final class style {
        public static final int net_selnevel_zopim_ZopimChatTheme = 0x7f12023e;

        private style() {
        }
    }
}
