package com.solvefen.lib.fuelsdk;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int buttonSize = 2130968666;
      public static final int circleCrop = 2130968703;
      public static final int colorScheme = 2130968726;
      public static final int imageAspectRatio = 2130968899;
      public static final int imageAspectRatioAdjust = 2130968900;
      public static final int scopeUris = 2130968997;

      private attr() {
      }
   }

   public static final class color {
      public static final int common_google_signin_btn_text_dark = 2131099714;
      public static final int common_google_signin_btn_text_dark_default = 2131099715;
      public static final int common_google_signin_btn_text_dark_disabled = 2131099716;
      public static final int common_google_signin_btn_text_dark_focused = 2131099717;
      public static final int common_google_signin_btn_text_dark_pressed = 2131099718;
      public static final int common_google_signin_btn_text_light = 2131099719;
      public static final int common_google_signin_btn_text_light_default = 2131099720;
      public static final int common_google_signin_btn_text_light_disabled = 2131099721;
      public static final int common_google_signin_btn_text_light_focused = 2131099722;
      public static final int common_google_signin_btn_text_light_pressed = 2131099723;

      private color() {
      }
   }

   public static final class drawable {
      public static final int common_full_open_on_phone = 2131230875;
      public static final int common_google_signin_btn_icon_dark = 2131230876;
      public static final int common_google_signin_btn_icon_dark_focused = 2131230877;
      public static final int common_google_signin_btn_icon_dark_normal = 2131230878;
      public static final int common_google_signin_btn_icon_light = 2131230881;
      public static final int common_google_signin_btn_icon_light_focused = 2131230882;
      public static final int common_google_signin_btn_icon_light_normal = 2131230883;
      public static final int common_google_signin_btn_text_dark = 2131230885;
      public static final int common_google_signin_btn_text_dark_focused = 2131230886;
      public static final int common_google_signin_btn_text_dark_normal = 2131230887;
      public static final int common_google_signin_btn_text_light = 2131230890;
      public static final int common_google_signin_btn_text_light_focused = 2131230891;
      public static final int common_google_signin_btn_text_light_normal = 2131230892;

      private drawable() {
      }
   }

   public static final class id {
      public static final int adjust_height = 2131296322;
      public static final int adjust_width = 2131296323;
      public static final int auto = 2131296356;
      public static final int dark = 2131296419;
      public static final int icon_only = 2131296552;
      public static final int light = 2131296571;
      public static final int none = 2131296699;
      public static final int standard = 2131296832;
      public static final int wide = 2131296912;

      private id() {
      }
   }

   public static final class integer {
      public static final int google_play_services_version = 2131361800;

      private integer() {
      }
   }

   public static final class string {
      public static final int common_google_play_services_enable_button = 2131820584;
      public static final int common_google_play_services_enable_text = 2131820585;
      public static final int common_google_play_services_enable_title = 2131820586;
      public static final int common_google_play_services_install_button = 2131820587;
      public static final int common_google_play_services_install_title = 2131820589;
      public static final int common_google_play_services_notification_ticker = 2131820591;
      public static final int common_google_play_services_unknown_issue = 2131820592;
      public static final int common_google_play_services_unsupported_text = 2131820593;
      public static final int common_google_play_services_update_button = 2131820594;
      public static final int common_google_play_services_update_text = 2131820595;
      public static final int common_google_play_services_update_title = 2131820596;
      public static final int common_google_play_services_updating_text = 2131820597;
      public static final int common_google_play_services_wear_update_text = 2131820598;
      public static final int common_open_on_phone = 2131820599;
      public static final int common_signin_button_text = 2131820600;
      public static final int common_signin_button_text_long = 2131820601;

      private string() {
      }
   }

   public static final class styleable {
      public static final int LoadingImageView_circleCrop = 0;
      public static final int LoadingImageView_imageAspectRatio = 1;
      public static final int LoadingImageView_imageAspectRatioAdjust = 2;
      public static final int SignInButton_buttonSize = 0;
      public static final int SignInButton_colorScheme = 1;
      public static final int SignInButton_scopeUris = 2;
      public static final int[] LoadingImageView = new int[]{2130968703, 2130968899, 2130968900};
      public static final int[] SignInButton = new int[]{2130968666, 2130968726, 2130968997};

      private styleable() {
      }
   }
}
