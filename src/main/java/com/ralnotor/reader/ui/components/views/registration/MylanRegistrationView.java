package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;

/**
 * Registration form for registration_type "Mylan"; it uses the fields of RegisterView.
 */
class MylanRegistrationView extends RegisterView {

    /**
     * Adds no fields or checks; all behaviour comes from RegisterView.
     */
    MylanRegistrationView(Context context, RegistrationInfo registrationInfo, RegistrationView registrationView) {
        super(context, registrationInfo, registrationView);
    }
}
