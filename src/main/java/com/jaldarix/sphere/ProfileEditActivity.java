/*
 * Edits the signed-in user's job, company and résumé: the same form and post as
 * NeedMoreUserInfosActivity, back to MainActivity once saved.
 */
package com.jaldarix.sphere;

public class ProfileEditActivity extends NeedMoreUserInfosActivity {
}
