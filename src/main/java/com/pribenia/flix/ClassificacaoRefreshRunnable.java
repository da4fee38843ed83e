/*
 * Each run hands the activity's atualizarDados to its I/O executor, then reposts itself on the
 * activity's handler for another run 60 seconds later, so a single post starts a repeating refresh
 * cycle.
 */
package com.pribenia.flix;

/** Atualiza a classificação e se reagenda a cada 60 segundos. */
public final class ClassificacaoRefreshRunnable implements Runnable {
    public final ClassificacaoActivity activity;

    public ClassificacaoRefreshRunnable(ClassificacaoActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ClassificacaoActivity activity = this.activity;
        try {
            activity.ioExecutor.execute(activity::atualizarDados);
        } catch (Exception e) {
        }
        // Reposting comes after the try, so a submit that throws still keeps the cycle going.
        activity.handler.postDelayed(this, 60000L);
    }
}
