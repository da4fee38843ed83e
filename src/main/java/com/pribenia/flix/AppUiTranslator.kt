/*
 * Translates Portuguese interface strings into English or Spanish by rewriting the text, hints and
 * content descriptions of live views. install hooks a global-layout listener on an activity's
 * decor view. That listener batches layout passes into one delayed walk of the whole view tree.
 * translateNow queues a single walk on demand, and uninstall detaches the listener and cancels
 * pending walks. Each walk sends every string through translate, which tries the exact-phrase
 * table first, then the ordered patterns in dynamic, and keeps any surrounding whitespace. The
 * per-activity hook state and the last text written to each TextView live in two shared weak-keyed
 * maps, and nothing is hooked while the language code is pt_BR.
 */
package com.pribenia.flix

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic

/**
 * A Kotlin object, so one instance and its two maps serve every activity in the process. install
 * and uninstall synchronize on this instance, while the tree walks they queue run unsynchronized
 * on the main thread.
 */
object AppUiTranslator {
    /**
     * Holds the English and Spanish renderings of one Portuguese source string; select picks a
     * field by language code.
     */
    private data class Translation(
        val en: String,
        val es: String,
    )

    /**
     * What install keeps per activity so uninstall can undo it. It holds a weak handle to the
     * decor view, the exact listener instance (removal needs the same object), and the handler
     * whose queue holds that activity's pending walks.
     */
    private data class State(
        val root: WeakReference<View>,
        val listener: ViewTreeObserver.OnGlobalLayoutListener,
        val handler: Handler,
    )

    /**
     * One entry per hooked activity. An entry's presence turns a repeat install into a plain
     * translateNow. It is read and written only inside the synchronized install and uninstall.
     */
    private val states = WeakHashMap<Activity, State>()
    /**
     * Maps each TextView to the string this object last wrote into it, so translateTextView can
     * tell its own output from new text. uninstall does not clear it; entries go only when their
     * view is no longer referenced elsewhere, as WeakHashMap keys are weak.
     */
    private val lastText = WeakHashMap<TextView, String>()

    /**
     * Lookup uses the whole trimmed string and is case- and accent-sensitive, so uppercase and
     * unaccented variants such as "Carregando catalogo online..." need their own keys. A repeated
     * key would keep the value of its last pair. Entries that translate to themselves, such as
     * "P2P", leave the view unwritten. Exact entries win over the patterns in dynamic: "Nenhum
     * canal encontrado" gives "No channels found", not the pattern's "No canal found".
     */
    private val exact: Map<String, Translation> = linkedMapOf(
        "Início" to tr("Home", "Inicio"),
        "INÍCIO" to tr("HOME", "INICIO"),
        "Canais" to tr("Channels", "Canales"),
        "CANAIS" to tr("CHANNELS", "CANALES"),
        "Filmes" to tr("Movies", "Películas"),
        "FILMES" to tr("MOVIES", "PELÍCULAS"),
        "Séries" to tr("Series", "Series"),
        "SÉRIES" to tr("SERIES", "SERIES"),
        "Kids" to tr("Kids", "Kids"),
        "Animes" to tr("Anime", "Anime"),
        "Anime" to tr("Anime", "Anime"),
        "Novelas" to tr("Soap operas", "Telenovelas"),
        "Esportes" to tr("Sports", "Deportes"),
        "Jogos Retro" to tr("Retro Games", "Juegos Retro"),
        "Jogos retrô" to tr("Retro games", "Juegos retro"),
        "Adultos" to tr("Adult", "Adultos"),
        "Adulto" to tr("Adult", "Adulto"),
        "Configurações" to tr("Settings", "Configuración"),
        "CONFIGURAÇÕES" to tr("SETTINGS", "CONFIGURACIÓN"),
        "Configurações gerais" to tr("General settings", "Configuración general"),
        "Ajustes rápidos do aplicativo e player" to tr("Quick app and player settings", "Ajustes rápidos de la aplicación y el reproductor"),
        "Perfil" to tr("Profile", "Perfil"),
        "Conta, foto e vencimento" to tr("Account, photo and expiration", "Cuenta, foto y vencimiento"),
        "Foto, nome e WhatsApp sincronizados com o celular e o painel." to tr("Photo, name and WhatsApp synchronized with the phone and panel.", "Foto, nombre y WhatsApp sincronizados con el móvil y el panel."),
        "Nome" to tr("Name", "Nombre"),
        "Selecione para informar" to tr("Select to enter", "Selecciona para informar"),
        "Alterar foto" to tr("Change photo", "Cambiar foto"),
        "Escolher uma imagem da galeria" to tr("Choose an image from the gallery", "Elegir una imagen de la galería"),
        "Apagar foto" to tr("Delete photo", "Eliminar foto"),
        "Remover do TV, celular e painel" to tr("Remove from TV, phone and panel", "Eliminar de TV, móvil y panel"),
        "Atualizar perfil" to tr("Refresh profile", "Actualizar perfil"),
        "Buscar novamente no painel" to tr("Fetch again from the panel", "Buscar nuevamente en el panel"),
        "Editar nome" to tr("Edit name", "Editar nombre"),
        "Editar WhatsApp" to tr("Edit WhatsApp", "Editar WhatsApp"),
        "Salvar" to tr("Save", "Guardar"),
        "SALVAR" to tr("SAVE", "GUARDAR"),
        "Cancelar" to tr("Cancel", "Cancelar"),
        "CANCELAR" to tr("CANCEL", "CANCELAR"),
        "Fechar" to tr("Close", "Cerrar"),
        "FECHAR" to tr("CLOSE", "CERRAR"),
        "Voltar" to tr("Back", "Volver"),
        "VOLTAR" to tr("BACK", "VOLVER"),
        "VOLTAR PARA O INÍCIO" to tr("BACK TO HOME", "VOLVER AL INICIO"),
        "Sim" to tr("Yes", "Sí"),
        "Não" to tr("No", "No"),
        "Confirmar" to tr("Confirm", "Confirmar"),
        "Continuar" to tr("Continue", "Continuar"),
        "Entrar" to tr("Sign in", "Entrar"),
        "→   Entrar" to tr("→   Sign in", "→   Entrar"),
        "Sair" to tr("Exit", "Salir"),
        "Sair da conta" to tr("Sign out", "Cerrar sesión"),
        "Voltar para login" to tr("Return to login", "Volver al inicio de sesión"),
        "Idioma" to tr("Language", "Idioma"),
        "Idioma do aplicativo" to tr("App language", "Idioma de la aplicación"),
        "Altera os textos de todas as telas e o idioma das informações carregadas pelo TMDB." to tr("Changes the text on every screen and the language of information loaded from TMDB.", "Cambia los textos de todas las pantallas y el idioma de la información cargada desde TMDB."),
        "Idioma atual" to tr("Current language", "Idioma actual"),
        "Selecionado" to tr("Selected", "Seleccionado"),
        "Usar este idioma" to tr("Use this language", "Usar este idioma"),
        "Alterar" to tr("Change", "Cambiar"),
        "Atual" to tr("Current", "Actual"),
        "Alterar idioma" to tr("Change language", "Cambiar idioma"),
        "Escolher idioma" to tr("Choose language", "Elegir idioma"),
        "Português (Brasil)" to tr("Portuguese (Brazil)", "Portugués (Brasil)"),
        "Inglês" to tr("English", "Inglés"),
        "Espanhol" to tr("Spanish", "Español"),
        "Idioma alterado" to tr("Language changed", "Idioma cambiado"),
        "Idioma já está selecionado" to tr("Language is already selected", "El idioma ya está seleccionado"),
        "O aplicativo será reiniciado para aplicar o novo idioma." to tr("The app will restart to apply the new language.", "La aplicación se reiniciará para aplicar el nuevo idioma."),
        "Padrão do aplicativo" to tr("App default", "Predeterminado de la aplicación"),
        "Código adulto" to tr("Adult code", "Código adulto"),
        "Bloqueio e senha" to tr("Lock and password", "Bloqueo y contraseña"),
        "Alterar código adulto" to tr("Change adult code", "Cambiar código adulto"),
        "Código de 4 a 12 dígitos usado para liberar categorias adultas" to tr("4 to 12 digit code used to unlock adult categories", "Código de 4 a 12 dígitos usado para desbloquear categorías adultas"),
        "Use de 4 a 12 dígitos" to tr("Use 4 to 12 digits", "Usa de 4 a 12 dígitos"),
        "Código adulto salvo" to tr("Adult code saved", "Código adulto guardado"),
        "Conteúdo adulto" to tr("Adult content", "Contenido adulto"),
        "Digite o código configurado em Google TV Settings para liberar esta categoria antes de carregar as capas." to tr("Enter the code configured in Google TV Settings to unlock this category before loading posters.", "Ingresa el código configurado en Google TV Settings para desbloquear esta categoría antes de cargar las portadas."),
        "Ative as categorias adultas e defina o código exigido nas abas Filmes e Séries." to tr("Enable adult categories and set the code required in the Movies and Series tabs.", "Activa las categorías para adultos y define el código requerido en las pestañas Películas y Series."),
        "Ative a Área Adultos em Google TV Settings" to tr("Enable the Adult area in Google TV Settings", "Activa el área Adultos en Google TV Settings"),
        "Desbloquear" to tr("Unlock", "Desbloquear"),
        "PIN incorreto" to tr("Incorrect PIN", "PIN incorrecto"),
        "Código incorreto" to tr("Incorrect code", "Código incorrecto"),
        "Tipo do Player" to tr("Player type", "Tipo de reproductor"),
        "Qualidade e agrupamento" to tr("Quality and grouping", "Calidad y agrupación"),
        "Ajustes de reprodução para deixar o app mais leve e estável." to tr("Playback settings to keep the app lighter and more stable.", "Ajustes de reproducción para hacer la aplicación más ligera y estable."),
        "Qualidade" to tr("Quality", "Calidad"),
        "Selecionar SD, HD ou FHD" to tr("Select SD, HD or FHD", "Seleccionar SD, HD o FHD"),
        "Agrupar canais" to tr("Group channels", "Agrupar canales"),
        "Agrupa qualidades do mesmo canal na lista." to tr("Groups qualities of the same channel in the list.", "Agrupa las calidades del mismo canal en la lista."),
        "Ativado" to tr("Enabled", "Activado"),
        "Desativado" to tr("Disabled", "Desactivado"),
        "P2P" to tr("P2P", "P2P"),
        "Ativar P2P ou usar IPTV normal" to tr("Enable P2P or use regular IPTV", "Activar P2P o usar IPTV normal"),
        "Ative o P2P ou volte para a reprodução IPTV normal. O motor, Auth e demais dados são configurados pelo painel." to tr("Enable P2P or return to regular IPTV playback. The engine, Auth and other data are configured in the panel.", "Activa P2P o vuelve a la reproducción IPTV normal. El motor, Auth y los demás datos se configuran en el panel."),
        "Downloads" to tr("Downloads", "Descargas"),
        "Assistir e apagar baixados" to tr("Watch and delete downloads", "Ver y eliminar descargas"),
        "DNS" to tr("DNS", "DNS"),
        "Configurar DNS/VPN" to tr("Configure DNS/VPN", "Configurar DNS/VPN"),
        "DNS indisponível agora" to tr("DNS is currently unavailable", "DNS no está disponible ahora"),
        "Servidores" to tr("Servers", "Servidores"),
        "Multisservidor" to tr("Multi-server", "Multiservidor"),
        "Trocar servidor" to tr("Switch server", "Cambiar servidor"),
        "Escolha qual servidor será usado pelo aplicativo. Ao trocar, o catálogo anterior é limpo e os dados do novo servidor são atualizados." to tr("Choose which server the app will use. When switching, the previous catalog is cleared and the new server data is updated.", "Elige qué servidor usará la aplicación. Al cambiar, se limpia el catálogo anterior y se actualizan los datos del nuevo servidor."),
        "Ordem" to tr("Order", "Orden"),
        "Categorias e ocultos" to tr("Categories and hidden items", "Categorías y elementos ocultos"),
        "Editor de ordem indisponível" to tr("Order editor unavailable", "Editor de orden no disponible"),
        "Categorias indisponíveis" to tr("Categories unavailable", "Categorías no disponibles"),
        "Agendamentos" to tr("Schedules", "Programaciones"),
        "Jogos e lembretes" to tr("Games and reminders", "Partidos y recordatorios"),
        "Agendamentos indisponíveis" to tr("Schedules unavailable", "Programaciones no disponibles"),
        "Limpar cache" to tr("Clear cache", "Limpiar caché"),
        "Remove caches pesados" to tr("Removes heavy caches", "Elimina cachés pesadas"),
        "Cache pesado limpo" to tr("Heavy cache cleared", "Caché pesada limpiada"),
        "Atualizar lista" to tr("Update list", "Actualizar lista"),
        "Atualizar agora" to tr("Update now", "Actualizar ahora"),
        "Agora ou automático a cada 24h" to tr("Now or automatically every 24h", "Ahora o automáticamente cada 24h"),
        "Força a atualização da lista imediatamente" to tr("Forces the list to update immediately", "Fuerza la actualización inmediata de la lista"),
        "Configurar automático" to tr("Configure automatic update", "Configurar actualización automática"),
        "Sincronização fixa a cada 24h" to tr("Fixed synchronization every 24h", "Sincronización fija cada 24h"),
        "Atualize agora ou escolha o intervalo automático em segundo plano." to tr("Update now or choose the automatic background interval.", "Actualiza ahora o elige el intervalo automático en segundo plano."),
        "Carregando..." to tr("Loading...", "Cargando..."),
        "Carregando catálogo online..." to tr("Loading online catalog...", "Cargando catálogo en línea..."),
        "Carregando catalogo online..." to tr("Loading online catalog...", "Cargando catálogo en línea..."),
        "Carregando biblioteca..." to tr("Loading library...", "Cargando biblioteca..."),
        "●  Carregando biblioteca..." to tr("●  Loading library...", "●  Cargando biblioteca..."),
        "Ver todas categorias" to tr("View all categories", "Ver todas las categorías"),
        "VER TODAS CATEGORIAS" to tr("VIEW ALL CATEGORIES", "VER TODAS LAS CATEGORÍAS"),
        "Escolha uma categoria" to tr("Choose a category", "Elige una categoría"),
        "ESCOLHA UMA CATEGORIA" to tr("CHOOSE A CATEGORY", "ELIGE UNA CATEGORÍA"),
        "Recomendado para você" to tr("Recommended for you", "Recomendado para ti"),
        "Recomendados para você" to tr("Recommended for you", "Recomendados para ti"),
        "Filmes em alta" to tr("Trending movies", "Películas populares"),
        "FILMES EM ALTA" to tr("TRENDING MOVIES", "PELÍCULAS POPULARES"),
        "Séries em alta" to tr("Trending series", "Series populares"),
        "SÉRIES EM ALTA" to tr("TRENDING SERIES", "SERIES POPULARES"),
        "Mais informações" to tr("More information", "Más información"),
        "MAIS INFORMAÇÕES" to tr("MORE INFORMATION", "MÁS INFORMACIÓN"),
        "Abrir canal" to tr("Open channel", "Abrir canal"),
        "ABRIR CANAL" to tr("OPEN CHANNEL", "ABRIR CANAL"),
        "▶  ABRIR CANAL" to tr("▶  OPEN CHANNEL", "▶  ABRIR CANAL"),
        "Jogos de futebol" to tr("Football matches", "Partidos de fútbol"),
        "Canal não informado" to tr("Channel not provided", "Canal no informado"),
        "Não informado" to tr("Not provided", "No informado"),
        "Casa" to tr("Home", "Local"),
        "Fora" to tr("Away", "Visitante"),
        "Hoje" to tr("Today", "Hoy"),
        "Amanhã" to tr("Tomorrow", "Mañana"),
        "Ontem" to tr("Yesterday", "Ayer"),
        "Em breve" to tr("Coming soon", "Próximamente"),
        "Ao vivo" to tr("Live", "En vivo"),
        "AO VIVO" to tr("LIVE", "EN VIVO"),
        "Encerrado" to tr("Finished", "Finalizado"),
        "Indisponível" to tr("Unavailable", "No disponible"),
        "Passando agora" to tr("Live now", "En vivo ahora"),
        "Categorias" to tr("Categories", "Categorías"),
        "CATÁLOGO" to tr("CATALOG", "CATÁLOGO"),
        "Conteúdos" to tr("Content", "Contenidos"),
        "Todos" to tr("All", "Todos"),
        "Favoritos" to tr("Favorites", "Favoritos"),
        "Continuar assistindo" to tr("Continue watching", "Seguir viendo"),
        "Buscar conteúdo" to tr("Search content", "Buscar contenido"),
        "Carregando capa..." to tr("Loading poster...", "Cargando portada..."),
        "Último conteúdo" to tr("Latest content", "Último contenido"),
        "Sem conteúdo" to tr("No content", "Sin contenido"),
        "PESQUISA" to tr("SEARCH", "BÚSQUEDA"),
        "Digite para pesquisar..." to tr("Type to search...", "Escribe para buscar..."),
        "Pesquise canais, filmes e séries pelo nome" to tr("Search channels, movies and series by name", "Busca canales, películas y series por nombre"),
        "Digite para buscar canais, filmes e séries" to tr("Type to search channels, movies and series", "Escribe para buscar canales, películas y series"),
        "Buscando canais, filmes e séries..." to tr("Searching channels, movies and series...", "Buscando canales, películas y series..."),
        "Nenhum resultado encontrado" to tr("No results found", "No se encontraron resultados"),
        "Série" to tr("Series", "Serie"),
        "Canal" to tr("Channel", "Canal"),
        "Filme" to tr("Movie", "Película"),
        "Buscar série neste streaming" to tr("Search series in this streaming service", "Buscar series en este streaming"),
        "Carregando séries..." to tr("Loading series...", "Cargando series..."),
        "Buscando nesse streaming..." to tr("Searching this streaming service...", "Buscando en este streaming..."),
        "Nenhuma série encontrada nesse streaming" to tr("No series found in this streaming service", "No se encontraron series en este streaming"),
        "Nenhuma série disponível" to tr("No series available", "No hay series disponibles"),
        "STREAMINGS" to tr("STREAMING SERVICES", "STREAMINGS"),
        "Home" to tr("Home", "Inicio"),
        "Mensagens" to tr("Messages", "Mensajes"),
        "Mensagem" to tr("Message", "Mensaje"),
        "Nenhum canal disponível" to tr("No channels available", "No hay canales disponibles"),
        "Área Adultos" to tr("Adult Area", "Área para adultos"),
        "Servidor Online" to tr("Online Server", "Servidor en Línea"),
        "Jogos da comunidade" to tr("Community games", "Juegos de la comunidad"),
        "Como subir ROM" to tr("How to upload a ROM", "Cómo subir una ROM"),
        "Nenhum canal encontrado" to tr("No channels found", "No se encontraron canales"),
        "Nenhum canal encontrado." to tr("No channels found.", "No se encontraron canales."),
        "Nenhum episódio encontrado para baixar" to tr("No episode found to download", "No se encontró ningún episodio para descargar"),
        "Nenhum jogo carregado ainda" to tr("No games loaded yet", "Aún no hay juegos cargados"),
        "Nenhuma mensagem nova" to tr("No new messages", "No hay mensajes nuevos"),
        "ASSISTIR" to tr("WATCH", "VER"),
        "Assistir" to tr("Watch", "Ver"),
        "Reproduzir" to tr("Play", "Reproducir"),
        "▶  Jogar" to tr("▶  Play", "▶  Jugar"),
        "Jogar" to tr("Play", "Jugar"),
        "☆  Favoritar" to tr("☆  Favorite", "☆  Favorito"),
        "Favoritar" to tr("Favorite", "Favorito"),
        "ⓘ  Detalhes" to tr("ⓘ  Details", "ⓘ  Detalles"),
        "Detalhes" to tr("Details", "Detalles"),
        "Pesquisar jogos" to tr("Search games", "Buscar juegos"),
        "⌕   Buscar jogos..." to tr("⌕   Search games...", "⌕   Buscar juegos..."),
        "Selecionar jogo" to tr("Select game", "Seleccionar juego"),
        "Selecione uma ROM" to tr("Select a ROM", "Selecciona una ROM"),
        "ROMs locais" to tr("Local ROMs", "ROMs locales"),
        "ROM local" to tr("Local ROM", "ROM local"),
        "EMULADOR" to tr("EMULATOR", "EMULADOR"),
        "EMULADORES" to tr("EMULATORS", "EMULADORES"),
        "Área Games" to tr("Games Area", "Área de Juegos"),
        "ÁREA GAMES ARCADE" to tr("ARCADE GAMES AREA", "ÁREA DE JUEGOS ARCADE"),
        "Jogos online e salas multiplayer" to tr("Online games and multiplayer rooms", "Juegos en línea y salas multijugador"),
        "Salas, chat e partidas online" to tr("Rooms, chat and online matches", "Salas, chat y partidas en línea"),
        "ROMs, controles e Bluetooth" to tr("ROMs, controllers and Bluetooth", "ROMs, controles y Bluetooth"),
        "Configurações dos jogos" to tr("Game settings", "Configuración de juegos"),
        "Configurações da Área Games" to tr("Games Area settings", "Configuración del Área de Juegos"),
        "ROMs baixadas apagadas" to tr("Downloaded ROMs deleted", "ROMs descargadas eliminadas"),
        "Escolha um jogo da biblioteca para ver os detalhes." to tr("Choose a game from the library to view details.", "Elige un juego de la biblioteca para ver los detalles."),
        "A lista vai atualizando enquanto voce digita." to tr("The list updates as you type.", "La lista se actualiza mientras escribes."),
        "A lista vai atualizando enquanto você digita." to tr("The list updates as you type.", "La lista se actualiza mientras escribes."),
        "Preparando jogo" to tr("Preparing game", "Preparando juego"),
        "Preparando ROM..." to tr("Preparing ROM...", "Preparando ROM..."),
        "Baixando ROM..." to tr("Downloading ROM...", "Descargando ROM..."),
        "Preparando emulador nativo..." to tr("Preparing native emulator...", "Preparando emulador nativo..."),
        "Validando e extraindo ROM..." to tr("Validating and extracting ROM...", "Validando y extrayendo ROM..."),
        "Falha no emulador nativo" to tr("Native emulator failure", "Fallo del emulador nativo"),
        "Core indisponível" to tr("Core unavailable", "Core no disponible"),
        "Mapear controle" to tr("Map controller", "Configurar control"),
        "Controles detectados" to tr("Controllers detected", "Controles detectados"),
        "Configurações do player" to tr("Player settings", "Configuración del reproductor"),
        "Chat da sala online" to tr("Online room chat", "Chat de la sala en línea"),
        "Jogando online" to tr("Playing online", "Jugando en línea"),
        "Player online carregado." to tr("Online player loaded.", "Reproductor en línea cargado."),
        "Sincronizando sala online..." to tr("Synchronizing online room...", "Sincronizando sala en línea..."),
        "Baixando atualização" to tr("Downloading update", "Descargando actualización"),
        "Atualização do app" to tr("App update", "Actualización de la aplicación"),
        "Aplicativo já está atualizado" to tr("The app is already up to date", "La aplicación ya está actualizada"),
        "APK não encontrado" to tr("APK not found", "APK no encontrado"),
        "Faça login na sua conta" to tr("Sign in to your account", "Inicia sesión en tu cuenta"),
        "Entre com seu usuário e senha para continuar." to tr("Enter your username and password to continue.", "Ingresa tu usuario y contraseña para continuar."),
        "Faça login para continuar." to tr("Sign in to continue.", "Inicia sesión para continuar."),
        "Informe o usuário" to tr("Enter the username", "Ingresa el usuario"),
        "Informe a senha" to tr("Enter the password", "Ingresa la contraseña"),
        "Informe seu nome" to tr("Enter your name", "Ingresa tu nombre"),
        "Informe seu WhatsApp" to tr("Enter your WhatsApp", "Ingresa tu WhatsApp"),
        "Aguardando liberação" to tr("Waiting for activation", "Esperando activación"),
        "Aguardando DNS, usuário e senha no painel." to tr("Waiting for DNS, username and password in the panel.", "Esperando DNS, usuario y contraseña en el panel."),
        "Consultando acesso em segundo plano..." to tr("Checking access in the background...", "Consultando acceso en segundo plano..."),
        "Credenciais validadas. Entrando..." to tr("Credentials validated. Signing in...", "Credenciales validadas. Entrando..."),
        "Acesso encontrado. Toque em Login para continuar." to tr("Access found. Tap Login to continue.", "Acceso encontrado. Toca Iniciar sesión para continuar."),
        "Ativando teste automaticamente..." to tr("Activating trial automatically...", "Activando prueba automáticamente..."),
        "Erro de conexão. Tentando novamente..." to tr("Connection error. Trying again...", "Error de conexión. Intentando nuevamente..."),
        "Não foi possível identificar o MAC" to tr("Could not identify the MAC", "No se pudo identificar el MAC"),
        "Gerando código para o revendedor..." to tr("Generating reseller code...", "Generando código para el distribuidor..."),
        "Cliente vinculado. Buscando acesso..." to tr("Client linked. Looking for access...", "Cliente vinculado. Buscando acceso..."),
        "Código expirado. Gere um novo código." to tr("Code expired. Generate a new code.", "Código vencido. Genera un nuevo código."),
        "Digite o código de 4 dígitos" to tr("Enter the 4-digit code", "Ingresa el código de 4 dígitos"),
        "SUPORTE" to tr("SUPPORT", "SOPORTE"),
        "Quer suporte?" to tr("Need support?", "¿Necesitas soporte?"),
        "Escaneia para falar com seu revendedor" to tr("Scan to contact your reseller", "Escanea para hablar con tu distribuidor"),
        "escaneia o qrcode" to tr("scan the QR code", "escanea el código QR"),
        "Código do revendedor" to tr("Reseller code", "Código del distribuidor"),
        "Envie este código ao seu revendedor. Válido por 10 minutos." to tr("Send this code to your reseller. Valid for 10 minutes.", "Envía este código a tu distribuidor. Válido por 10 minutos."),
        "Teste" to tr("Trial", "Prueba"),
        "Escolher episódio para baixar" to tr("Choose episode to download", "Elegir episodio para descargar"),
        "Lançamento" to tr("Release", "Estreno"),
        "Link do filme não encontrado" to tr("Movie link not found", "Enlace de la película no encontrado"),
        "Erro ao iniciar download" to tr("Error starting download", "Error al iniciar la descarga"),
        "Temporadas" to tr("Seasons", "Temporadas"),
        "Episódios" to tr("Episodes", "Episodios"),
        "Sinopse" to tr("Overview", "Sinopsis"),
        "Elenco" to tr("Cast", "Reparto"),
        "Gêneros" to tr("Genres", "Géneros"),
        "Duração" to tr("Runtime", "Duración"),
        "Ano" to tr("Year", "Año"),
        "Áudio" to tr("Audio", "Audio"),
        "Legenda" to tr("Subtitles", "Subtítulos"),
        "Adicionados recentemente" to tr("Recently added", "Añadidos recientemente"),
        "Mais populares" to tr("Most popular", "Más populares"),
        "Em alta" to tr("Trending", "En tendencia"),
        "Buscar" to tr("Search", "Buscar"),
        "Pesquisar" to tr("Search", "Buscar"),
        "Minha lista" to tr("My list", "Mi lista"),
        "Tentar novamente" to tr("Try again", "Intentar de nuevo"),
        "Erro" to tr("Error", "Error"),
        "Atenção" to tr("Attention", "Atención"),
        "Sucesso" to tr("Success", "Éxito"),
        "Agora" to tr("Now", "Ahora"),
        "A seguir" to tr("Up next", "A continuación"),
        "AGORA" to tr("NOW", "AHORA"),
        "A SEGUIR" to tr("UP NEXT", "A CONTINUACIÓN"),
        "Gravar" to tr("Record", "Grabar"),
        "Parar gravação" to tr("Stop recording", "Detener grabación"),
        "Tela cheia" to tr("Fullscreen", "Pantalla completa"),
        "Escolha o catálogo, entre no servidor online ou abra os jogos enviados pela comunidade." to tr("Choose a catalog, join the online server or open games submitted by the community.", "Elige el catálogo, entra al servidor en línea o abre los juegos enviados por la comunidad."),
        "Não foi possível buscar mensagens" to tr("Unable to fetch messages", "No se pudieron obtener los mensajes"),
        "Não foi possível verificar atualização" to tr("Unable to check for updates", "No se pudo comprobar la actualización"),
        "Jogo agendado" to tr("Game scheduled", "Partido programado"),
        "Não foi possível agendar este jogo" to tr("Unable to schedule this game", "No se pudo programar este partido"),
        "Erro ao agendar jogo" to tr("Error scheduling game", "Error al programar el partido"),
        "Não foi possível abrir a área de esportes" to tr("Unable to open the sports area", "No se pudo abrir el área de deportes"),
        "Jogo sem canal vinculado" to tr("Game without a linked channel", "Partido sin canal vinculado"),
        "Canal do jogo não encontrado" to tr("Game channel not found", "Canal del partido no encontrado"),
        "Erro ao abrir canal do jogo" to tr("Error opening the game channel", "Error al abrir el canal del partido"),
        "Filme não encontrado no catálogo." to tr("Movie not found in the catalog.", "Película no encontrada en el catálogo."),
        "Série não encontrada no catálogo." to tr("Series not found in the catalog.", "Serie no encontrada en el catálogo."),
        "Não foi possível reproduzir este canal." to tr("Unable to play this channel.", "No se pudo reproducir este canal."),
        "Teste desativado. Aguarde liberação do painel ou entre com credenciais liberadas." to tr("Trial disabled. Wait for panel activation or sign in with authorized credentials.", "Prueba desactivada. Espera la activación del panel o entra con credenciales autorizadas."),
        "Não foi possível carregar o QR Code agora. Verifique sua conexão e tente novamente." to tr("Unable to load the QR code now. Check your connection and try again.", "No se pudo cargar el código QR. Comprueba tu conexión e inténtalo de nuevo."),
        "Erro ao carregar catálogo. Tente novamente." to tr("Error loading catalog. Try again.", "Error al cargar el catálogo. Inténtalo de nuevo."),
        "Aguarde alguns segundos para respeitar o limite da API" to tr("Wait a few seconds to respect the API limit", "Espera unos segundos para respetar el límite de la API"),
        "Configuração de emuladores usa lista compatível do app" to tr("Emulator settings use the app compatibility list", "La configuración de emuladores usa la lista compatible de la aplicación"),
        "Clássicos retrô, ação, aventura e multiplayer local." to tr("Retro classics, action, adventure and local multiplayer.", "Clásicos retro, acción, aventura y multijugador local."),
        "☰  Menu     ↩  Voltar" to tr("☰  Menu     ↩  Back", "☰  Menú     ↩  Volver"),
        "●  Online" to tr("●  Online", "●  En línea"),
        "Seletor de arquivos indisponivel neste dispositivo" to tr("File picker unavailable on this device", "Selector de archivos no disponible en este dispositivo"),
        "♟  1 jogador   •   ▣  ROM" to tr("♟  1 player   •   ▣  ROM", "♟  1 jugador   •   ▣  ROM"),
        "♟  1 Jogador    ▣  Cartucho    ◉  ROM" to tr("♟  1 Player    ▣  Cartridge    ◉  ROM", "♟  1 Jugador    ▣  Cartucho    ◉  ROM"),
        "Sala online preparada • aguardando emulador" to tr("Online room ready • waiting for emulator", "Sala en línea preparada • esperando el emulador"),
        "Abrindo ROM local" to tr("Opening local ROM", "Abriendo ROM local"),
        "Espelhando tela do Player 1..." to tr("Mirroring Player 1 screen...", "Duplicando la pantalla del Jugador 1..."),
        "Espelho aguardando state do Player 1" to tr("Mirror waiting for Player 1 state", "La duplicación espera el estado del Jugador 1"),
        "Um player recusou o state; reenviando..." to tr("A player rejected the state; resending...", "Un jugador rechazó el estado; reenviando..."),
        "State recebido • aguardando emulador" to tr("State received • waiting for emulator", "Estado recibido • esperando el emulador"),
        "Baixando a ROM e iniciando o core Motor nativo." to tr("Downloading the ROM and starting the native engine.", "Descargando la ROM e iniciando el núcleo Motor nativo."),
        "Arraste controles, Voltar e CONFIG • volte no menu para salvar" to tr("Drag controls, Back and CONFIG • return to the menu to save", "Arrastra los controles, Volver y CONFIG • vuelve al menú para guardar"),
        "Não foi possível carregar todas as configurações" to tr("Unable to load all settings", "No se pudieron cargar todas las configuraciones"),
        "A tela foi protegida contra o encerramento do aplicativo. Volte à tela inicial e tente novamente." to tr("The screen was protected against app closure. Return to the home screen and try again.", "La pantalla fue protegida contra el cierre de la aplicación. Vuelve al inicio e inténtalo de nuevo."),
        "Não foi possível abrir a edição do perfil." to tr("Unable to open profile editing.", "No se pudo abrir la edición del perfil."),
        "Esta TV não possui um seletor de imagens." to tr("This TV does not have an image picker.", "Este televisor no tiene selector de imágenes."),
        "Não foi possível abrir a galeria." to tr("Unable to open the gallery.", "No se pudo abrir la galería."),
        "Não foi possível preparar esta imagem" to tr("Unable to prepare this image", "No se pudo preparar esta imagen"),
        "Falha ao processar a foto do perfil." to tr("Failed to process the profile photo.", "Error al procesar la foto de perfil."),
        "Não foi possível abrir a troca de servidor." to tr("Unable to open server switching.", "No se pudo abrir el cambio de servidor."),
        "Não foi possível trocar o servidor." to tr("Unable to switch server.", "No se pudo cambiar el servidor."),
        "Não foi possível acessar o painel agora." to tr("Unable to access the panel now.", "No se pudo acceder al panel ahora."),
        "Nenhum servidor foi liberado no painel." to tr("No server was enabled in the panel.", "No se habilitó ningún servidor en el panel."),
        "Informações" to tr("Information", "Información"),
    )

    /**
     * Compact factory for table rows; the argument order is English then Spanish, matching the
     * fields select reads.
     */
    private fun tr(en: String, es: String): Translation = Translation(en, es)

    @Synchronized
    fun install(activity: Activity) {
        // Under pt_BR nothing is hooked and no state is recorded, so a later language change takes
        // effect only when install runs again.
        if (AppLanguageManager.currentCode(activity) == "pt_BR") return
        // A repeat install adds no second listener; it only queues one immediate walk.
        if (states.containsKey(activity)) {
            translateNow(activity)
            return
        }
        // With no window there is nothing to hook, and since no state is recorded, a later call
        // can try again.
        val root = activity.window?.decorView ?: return
        // The handler is bound to the main looper so delayed walks run on the UI thread whatever
        // thread called install. Each activity gets its own handler so uninstall can clear just
        // that activity's queue.
        val handler = Handler(Looper.getMainLooper())
        val rootRef = WeakReference(root)
        // This flag is local to this install and captured by the listener. It stays true from the
        // first layout callback until its delayed walk starts. Layout callbacks and handler
        // messages both run on the main thread, so it needs no lock.
        var scheduled = false
        // Layout passes are coalesced into one delayed translation of the whole tree.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // For example, three layout passes within the 120 ms window produce one walk, because
            // the second and third return here while the first is still pending.
            if (scheduled) return@OnGlobalLayoutListener
            scheduled = true
            // The flag is cleared before the walk, so layout caused by the walk's own text writes
            // schedules a follow-up walk instead of being dropped. The lastText guard keeps that
            // follow-up from re-translating strings this object wrote.
            handler.postDelayed({
                scheduled = false
                // If the decor view was collected before the delay ended, this walk is skipped.
                val current = rootRef.get() ?: return@postDelayed
                // The language is read again when the walk runs, so a change made after install
                // applies. If the code is now pt_BR, translate returns every string unchanged and
                // nothing is written.
                translateTree(current, AppLanguageManager.currentCode(activity))
            }, 120L)
        }
        // Recording the state is what lets uninstall later find this listener and handler; it also
        // marks the activity for the repeat-install check.
        states[activity] = State(rootRef, listener, handler)
        // The listener fires on every global layout pass of the window's view tree, which covers
        // views added or re-laid out after this point.
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The first walk is queued on the main looper, not run inline, so it runs once the
        // caller's current work finishes and does not wait for a layout pass.
        handler.post { translateTree(root, AppLanguageManager.currentCode(activity)) }
    }

    @Synchronized
    fun uninstall(activity: Activity) {
        // With no entry there is nothing to undo, for example when install returned early under
        // pt_BR.
        val state = states.remove(activity) ?: return
        // A null token removes every queued callback and message on this handler. That covers a
        // pending delayed walk and the first walk if it has not run yet.
        state.handler.removeCallbacksAndMessages(null)
        // If the decor view is already gone, its observer cannot be reached, and dropping the map
        // entry is all that is left to do.
        val root = state.root.get() ?: return
        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException, hence the isAlive check. runCatching swallows any other failure
        // so uninstall always finishes.
        runCatching {
            if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnGlobalLayoutListener(state.listener)
        }
    }

    /**
     * Needs no prior install and never touches states: it queues one walk of the current tree and
     * adds no listener.
     */
    fun translateNow(activity: Activity) {
        if (AppLanguageManager.currentCode(activity) == "pt_BR") return
        val root = activity.window?.decorView ?: return
        // View.post runs the walk on the UI thread. The language is read when it runs, so a pt_BR
        // switch made in between leaves everything unchanged.
        root.post { translateTree(root, AppLanguageManager.currentCode(activity)) }
    }

    /**
     * Walks the whole tree depth-first, so recursion depth equals tree depth. Every view gets its
     * content description translated, and TextView subclasses such as buttons also get their text
     * and hint translated; editable fields get only their hint translated.
     */
    private fun translateTree(view: View, language: String) {
        // TextViews get their text and hint handled first; the content-description step below then
        // runs for them as well.
        if (view is TextView) translateTextView(view, language)
        // Converting the CharSequence to String drops any spans before lookup. Unlike text and
        // hint, content descriptions have no length cap.
        val contentDescription = view.contentDescription?.toString()
        if (!contentDescription.isNullOrBlank()) {
            val translated = translate(contentDescription, language)
            // The description is assigned only when translate changed it, so descriptions with no
            // table or pattern match are left as they were.
            if (translated != contentDescription) view.contentDescription = translated
        }
        // Children are visited in index order, each through its own full recursive walk.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                translateTree(view.getChildAt(index), language)
            }
        }
    }

    private fun translateTextView(view: TextView, language: String) {
        // Writing a String back replaces any styled spans the original text had with plain text.
        val current = view.text?.toString().orEmpty()
        // EditText content is never rewritten, so typed input stays as entered. Blank text and
        // text longer than 360 characters are skipped: a 400-character synopsis stays in
        // Portuguese.
        if (view !is EditText && current.isNotBlank() && current.length <= 360) {
            val translated = translate(current, language)
            // Writing text requests a layout, which fires the listener again. So the view is only
            // written when the translation differs from its current text and that text is not what
            // was last written to it here.
            if (translated != current && lastText[view] != current) {
                // lastText is recorded together with the write, so the next walk sees this output
                // as already handled.
                lastText[view] = translated
                view.text = translated
            }
        }
        // Hints are translated on every TextView, EditText included, up to 180 characters. They
        // have no lastText guard, so only the translated != hint check prevents a rewrite.
        val hint = view.hint?.toString().orEmpty()
        if (hint.isNotBlank() && hint.length <= 180) {
            val translated = translate(hint, language)
            if (translated != hint) view.hint = translated
        }
    }

    @JvmStatic
    fun translate(input: String, language: String): String {
        // The blank check also guarantees that at least one non-whitespace character exists, which
        // the index arithmetic below relies on.
        if (language == "pt_BR" || input.isBlank()) return input
        // Surrounding whitespace is kept as-is around the translated text.
        val leading = input.take(input.indexOfFirst { !it.isWhitespace() }.takeIf { it > 0 } ?: 0)
        // In the same example, the last non-whitespace index is 7 of length 9, so the last 9 - 8 =
        // 1 character, "\n", is kept, and the English result is "  Save\n".
        val trailing = input.takeLast(input.length - (input.indexOfLast { !it.isWhitespace() } + 1))
        // trim strips exactly the characters isWhitespace reports, matching the leading and
        // trailing calculations above.
        val core = input.trim()
        // The exact table is consulted before any pattern, so a table entry always wins over a
        // pattern that would also match.
        exact[core]?.let { return leading + select(it, language) + trailing }
        // If neither the table nor a pattern matches, the original input is returned untouched,
        // whitespace included.
        val dynamic = dynamic(core, language)
        return if (dynamic == null) input else leading + dynamic + trailing
    }

    /**
     * Patterns are tried in order and the first full match wins, giving null when none match. Each
     * Regex is compiled anew on every call. Captured groups are copied verbatim, so any Portuguese
     * inside them stays Portuguese.
     */
    private fun dynamic(text: String, language: String): String? {
        // Only the exact code "en" selects English; any other code reaching here gets Spanish.
        val en = language == "en"
        fun pick(enValue: String, esValue: String): String = if (en) enValue else esValue

        // matchEntire already requires the whole text to match, so the ^ and $ in each pattern
        // only restate that.
        fun regex(pattern: String) = Regex(pattern).matchEntire(text)

        // "Idioma atual: Inglês" does not match here, because the colon must follow "Idioma"
        // directly. It falls through to the next pattern, while "Idioma: Inglês" becomes
        // "Language: Inglês".
        regex("^Idioma: (.+)$")?.let { return pick("Language: ${it.groupValues[1]}", "Idioma: ${it.groupValues[1]}") }
        regex("^Idioma atual: (.+)$")?.let { return pick("Current language: ${it.groupValues[1]}", "Idioma actual: ${it.groupValues[1]}") }
        regex("^Atual: (.+)$")?.let { return pick("Current: ${it.groupValues[1]}", "Actual: ${it.groupValues[1]}") }
        regex("^Vencimento da conta: (.+)$")?.let { return pick("Account expiration: ${it.groupValues[1]}", "Vencimiento de la cuenta: ${it.groupValues[1]}") }
        regex("^Vencimento: (.+)$")?.let { return pick("Expiration: ${it.groupValues[1]}", "Vencimiento: ${it.groupValues[1]}") }
        regex("^Usuário: (.+)$")?.let { return pick("User: ${it.groupValues[1]}", "Usuario: ${it.groupValues[1]}") }
        regex("^Versão: (.+)$")?.let { return pick("Version: ${it.groupValues[1]}", "Versión: ${it.groupValues[1]}") }
        regex("^Lançamento: (.+)$")?.let { return pick("Release: ${it.groupValues[1]}", "Estreno: ${it.groupValues[1]}") }
        // Only digits are accepted after the word: "Temporada 2" becomes "Season 2", but
        // "Temporada 2A" matches no pattern and is returned unchanged. In Spanish the result
        // equals the input, so no view write follows.
        regex("^Temporada (\\d+)$")?.let { return pick("Season ${it.groupValues[1]}", "Temporada ${it.groupValues[1]}") }
        regex("^Episódio (\\d+)$")?.let { return pick("Episode ${it.groupValues[1]}", "Episodio ${it.groupValues[1]}") }
        // The greedy group backtracks so the trailing dots are not captured: "Carregando
        // filmes..." gives group "filmes" and "Loading filmes...". A single "…" character comes
        // out as three dots. Texts such as "Carregando séries..." never reach this pattern because
        // the exact table has them.
        regex("^Carregando (.+)(?:\\.\\.\\.|…)$")?.let { return pick("Loading ${it.groupValues[1]}...", "Cargando ${it.groupValues[1]}...") }
        regex("^Baixando (.+)(?:\\.\\.\\.|…)$")?.let { return pick("Downloading ${it.groupValues[1]}...", "Descargando ${it.groupValues[1]}...") }
        regex("^Preparando (.+)(?:\\.\\.\\.|…)$")?.let { return pick("Preparing ${it.groupValues[1]}...", "Preparando ${it.groupValues[1]}...") }
        regex("^Iniciando (.+)(?:\\.\\.\\.|…)$")?.let { return pick("Starting ${it.groupValues[1]}...", "Iniciando ${it.groupValues[1]}...") }
        // The optional bullet suffix is matched but dropped: "Automático a cada 12 horas • x"
        // becomes "Automatic every 12 hours".
        regex("^Automático a cada (\\d+) horas(?: • .+)?$")?.let { return pick("Automatic every ${it.groupValues[1]} hours", "Automático cada ${it.groupValues[1]} horas") }
        regex("^Atualização automática: (.+)$")?.let { return pick("Automatic update: ${it.groupValues[1]}", "Actualización automática: ${it.groupValues[1]}") }
        // The optional final period is dropped: "Nenhum jogo encontrado." becomes "No jogo found"
        // or "No se encontró jogo".
        regex("^Nenhum (.+) encontrado\\.?$")?.let { return pick("No ${it.groupValues[1]} found", "No se encontró ${it.groupValues[1]}") }
        regex("^Nenhuma (.+) encontrada\\.?$")?.let { return pick("No ${it.groupValues[1]} found", "No se encontró ${it.groupValues[1]}") }
        // This catches any "Erro ao" phrase missing from the table: "Erro ao salvar" becomes
        // "Error while salvar".
        regex("^Erro ao (.+)$")?.let { return pick("Error while ${it.groupValues[1]}", "Error al ${it.groupValues[1]}") }
        // Similarly, "Não foi possível conectar" becomes "Unable to conectar"; table entries such
        // as "Não foi possível trocar o servidor." are found before this point.
        regex("^Não foi possível (.+)$")?.let { return pick("Unable to ${it.groupValues[1]}", "No se pudo ${it.groupValues[1]}") }
        regex("^Pasta: (.+)$")?.let { return pick("Folder: ${it.groupValues[1]}", "Carpeta: ${it.groupValues[1]}") }
        // The Spanish output is identical to the input, so only English changes the view: "3
        // salas" becomes "3 rooms".
        regex("^(\\d+) salas$")?.let { return pick("${it.groupValues[1]} rooms", "${it.groupValues[1]} salas") }
        regex("^Ver todas categorias • (.+)$")?.let { return pick("View all categories • ${it.groupValues[1]}", "Ver todas las categorías • ${it.groupValues[1]}") }
        // The plural and singular forms are separate patterns: "12 resultados encontrados" becomes
        // "12 results found", and "1 resultado encontrado" is matched by the next pattern.
        regex("^(\\d+) resultados encontrados$")?.let { return pick("${it.groupValues[1]} results found", "${it.groupValues[1]} resultados encontrados") }
        regex("^(\\d+) resultado encontrado$")?.let { return pick("${it.groupValues[1]} result found", "${it.groupValues[1]} resultado encontrado") }
        // Plain "Filmes" is handled by the table; this pattern covers the bulleted form, so
        // "Filmes • Ação" becomes "Movies • Ação".
        regex("^Filmes • (.+)$")?.let { return pick("Movies • ${it.groupValues[1]}", "Películas • ${it.groupValues[1]}") }
        regex("^Séries • (.+)$")?.let { return pick("Series • ${it.groupValues[1]}", "Series • ${it.groupValues[1]}") }
        // Null tells translate to return the original input, surrounding whitespace included.
        return null
    }

    /**
     * translate has already returned for pt_BR, so "en" picks English and every other code picks
     * Spanish.
     */
    private fun select(value: Translation, language: String): String = if (language == "en") value.en else value.es
}
