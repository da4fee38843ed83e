/*
 * Keeps the login screen's two test-mode flags in the "iptv" preferences and controls which parts
 * of LoginActivity are visible at startup. persistLoginTestFlags copies the activity's flags into
 * storage, and restoreLoginTestFlags copies them back. applyInitialLoginState hides the root
 * content when saved flags exist and otherwise continues startup at once. showRootContent reveals
 * a hidden root and only then continues startup. showAutoLoginOverlay swaps the root for a loading
 * overlay when the launching intent asks for auto login.
 */
package com.pribenia.flix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Métodos estáticos para gerenciar UI e estado da tela de login
 */
public final class LoginUiHelper {

    // =========================================================================
    // LOGIN TEST FLAGS
    // =========================================================================

    /**
     * Salva flags de teste no SharedPreferences
     */
    public static void saveLoginTestFlags(
            Context context,
            boolean allowTestButton,
            boolean loginTestEnabled
    ) {
        if (context == null) return;

        SharedPreferences.Editor editor = context
                .getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .edit();

        editor.putBoolean("login_test_button_enabled", allowTestButton);
        editor.putBoolean("login_test_enabled", loginTestEnabled);
        // commit is synchronous, so hasLoginTestFlags finds the key as soon as this returns.
        editor.commit();
    }

    /**
     * Verifica se existe configuração de teste salva
     */
    public static boolean hasLoginTestFlags(Context context) {
        if (context == null) return false;

        // Only the button key is checked, and it counts even when its stored value is false. This
        // is sound because saveLoginTestFlags always writes both keys together.
        return context
                .getSharedPreferences("iptv", Context.MODE_PRIVATE)
                .contains("login_test_button_enabled");
    }

    /**
     * Restaura flags de teste na Activity
     */
    public static void restoreLoginTestFlags(LoginActivity activity) {
        if (activity == null) return;

        SharedPreferences prefs = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE);

        // Both flags default to false when nothing has been saved, which hides the test button.
        boolean allowTestButton = prefs.getBoolean(
                "login_test_button_enabled",
                false
        );

        boolean loginTestEnabled = prefs.getBoolean(
                "login_test_enabled",
                false
        );

        LoginActivity.setAllowTestButton(activity, allowTestButton);
        LoginActivity.setLoginTestEnabled(activity, loginTestEnabled);
    }

    /**
     * Persiste flags de teste da Activity atual
     */
    public static void persistLoginTestFlags(LoginActivity activity) {
        if (activity == null) return;

        // Reads the activity's current flags and writes them back through saveLoginTestFlags,
        // making this the reverse of restoreLoginTestFlags.
        saveLoginTestFlags(
                activity,
                LoginActivity.getAllowTestButton(activity),
                LoginActivity.getLoginTestEnabled(activity)
        );
    }

    // =========================================================================
    // LOGIN UI BINDER
    // =========================================================================

    /**
     * Atualiza visibilidade do botão de teste
     */
    public static void updateTestButtonVisibility(LoginActivity activity) {
        if (activity == null) return;

        View testButton = activity.findViewById(R.id.btnTestarGratis);
        if (testButton == null) return;

        // GONE is used rather than INVISIBLE, so a hidden button takes no layout space.
        int visibility = LoginActivity.getAllowTestButton(activity)
                ? View.VISIBLE
                : View.GONE;

        testButton.setVisibility(visibility);
    }

    // =========================================================================
    // LOGIN STATE MANAGER
    // =========================================================================

    /**
     * Mostra conteúdo raiz da tela de login
     */
    public static void showRootContent(LoginActivity activity) {
        if (activity == null) return;

        View rootContent = activity.findViewById(R.id.rootContent);
        if (rootContent == null) return;

        // Only a GONE root is revealed. If the root is visible or INVISIBLE, the method returns
        // before continueStartup, so a second call does not restart startup.
        if (rootContent.getVisibility() != View.GONE) return;

        rootContent.setVisibility(View.VISIBLE);
        activity.continueStartup();
    }

    /**
     * Mostra overlay de auto login se intent indicar
     */
    public static void showAutoLoginOverlay(LoginActivity activity) {
        if (activity == null) return;

        Intent intent = activity.getIntent();
        if (intent == null) return;

        // The flag is false when the extra is missing, which leaves the screen unchanged.
        boolean autoLogin = intent.getBooleanExtra("auto_login", false);
        if (!autoLogin) return;

        // Either view may be missing from the layout, and each is skipped separately when it is
        // null.
        View rootContent = activity.findViewById(R.id.rootContent);
        if (rootContent != null) {
            rootContent.setVisibility(View.GONE);
        }

        View loadingOverlay = activity.findViewById(R.id.loadingOverlay);
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Aplica estado inicial com flags salvas
     */
    public static void applyInitialLoginState(LoginActivity activity) {
        if (activity == null) return;

        // With saved flags, the root stays hidden and continueStartup is left for a later
        // showRootContent call. Without them, startup continues immediately and the root's
        // visibility is left untouched.
        if (hasLoginTestFlags(activity)) {
            View rootContent = activity.findViewById(R.id.rootContent);
            if (rootContent != null) {
                rootContent.setVisibility(View.GONE);
            }
            return;
        }

        activity.continueStartup();
    }
}
