package ru.pelberia.didrov.authenticator;

public final class R {
    public static final class drawable {
        public static final int ic_facebook=2130837683;
        public static final int ic_odnoklassniki=2130837686;
        public static final int ic_refresh=2130837691;
        public static final int ic_vk=2130837694;
        public static final int ic_yandex=2130837695;
        public static final int icon=2130837696;
    }
    public static final class id {
        public static final int RelativeLayout1=2131099745;
        public static final int additional_way=2131099849;
        public static final int already_registered=2131099848;
        public static final int auth_submit_button=2131099766;
        public static final int captcha=2131099845;
        public static final int code=2131099847;
        public static final int email=2131099844;
        public static final int error=2131099763;
        public static final int facebook=2131099769;
        public static final int login=2131099841;
        public static final int login_by_id=2131099774;
        public static final int login_by_login=2131099772;
        public static final int odnoklassniki=2131099768;
        public static final int password=2131099765;
        public static final int password1=2131099842;
        public static final int password2=2131099843;
        public static final int refresh=2131099846;
        public static final int register=2131099771;
        public static final int restore_password=2131099773;
        public static final int scrollView1=2131099839;
        public static final int textView1=2131099704;
        public static final int user_id=2131099764;
        public static final int vk=2131099767;
        public static final int yandex=2131099770;
    }
    public static final class layout {
        public static final int authorization_id=2130903070;
        public static final int authorization_login=2130903071;
        public static final int registration=2130903095;
        public static final int restore_password=2130903096;
    }
    public static final class string {
        public static final int already_registered=2131230793;
        public static final int app_name=2131230773;
        public static final int captcha=2131230790;
        public static final int captcha_text=2131230788;
        public static final int email_optional=2131230787;
        public static final int enter=2131230779;
        public static final int enter_your_email=2131230791;
        public static final int error_cant_connect=2131230794;
        public static final int error_captcha=2131230795;
        public static final int error_empty_field=2131230796;
        public static final int error_loading=2131230797;
        public static final int id=2131230784;
        public static final int label=2131230774;
        public static final int login=2131230777;
        public static final int login_by_id=2131230782;
        public static final int login_by_login=2131230785;
        public static final int login_title=2131230776;
        public static final int password=2131230778;
        public static final int password2=2131230786;
        public static final int refresh=2131230789;
        public static final int register=2131230780;
        public static final int register_title=2131230775;
        public static final int registration=2131230781;
        public static final int restore_password=2131230783;
        public static final int restore_password_text=2131230792;
        public static final int wait=2131230798;
    }
    public static final class xml {
        public static final int authenticator=2131034112;
    }
}
