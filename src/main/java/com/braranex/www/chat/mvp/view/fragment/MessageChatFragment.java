/*
 * Android chat screen for one conversation (an issue or a room) that lists its messages and lets
 * the user send text, voice, photos, board drawings and files. It also shows a rating panel, a top
 * banner and a video call area. The fragment is the view of a MessageChatPresenter that it builds
 * in onCreate from its arguments. Clicks, touches, text changes, refreshes and activity results go
 * to the presenter, and the presenter calls back into methods such as addMessageInRecycler, lock,
 * showAudioFrame or showTopPanel. The lifecycle order matters: onCreate builds the presenter,
 * onCreateView wires the widgets, and onStart subscribes and resolves the issue, whose callback
 * sets up the presenter and loads the messages. Later, onPause, onStop and onDestroy save the
 * voice draft, unsubscribe and release players, while a static field records which issue is open
 * while the screen is resumed.
 */
package com.braranex.www.chat.mvp.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.andremion.counterfab.CounterFab;
import com.burhanrashid52.imageeditor.EditImageActivity;
import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.tapsteps.IStepManager;
import com.norreto.sos.core.android.tapsteps.TapEvents;
import com.norreto.sos.core.android.tapsteps.TapStep;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.Answer;
import com.norreto.sos.core.model.User;
import com.norreto.sswing.Preferencias;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.FileUtil;
import com.braranex.www.chat.core.util.MediaPlayerUtil;
import com.braranex.www.chat.core.util.SingleMediaPlayerUtil;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.model.MessageExampleList;
import com.braranex.www.chat.mvp.model.MessageMVP;
import com.braranex.www.chat.mvp.presenter.activity.MessageChatPresenter;
import com.braranex.www.chat.mvp.view.activity.IMessagingChatView;
import com.braranex.www.chat.mvp.view.activity.PreviewChatActivity;
import com.braranex.www.chat.mvp.view.adapter.MessageChatAdapter;
import com.braranex.www.chat.networking.FirebaseNetworking;
import com.braranex.www.chat.networking.IssueNetworking;
import com.braranex.www.chat.networking.KeepOnline;
import com.braranex.www.chat.networking.PersonalNetworking;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.sos.twilio.TwilioView;
import com.sos.twilio.TwilioViewListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MessageChatFragment extends Fragment implements
        IMessagingChatView,
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnTouchListener,
        TextWatcher,
        SwipeRefreshLayout.OnRefreshListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Log tag used by every log call and lifecycle trace in this class.
     */
    private static final String TAG_CLAZZ = MessageChatFragment.class.getName();

    /**
     * Request code for the combined camera and microphone request in
     * requestPermissionForCameraAndMicrophone; onRequestPermissionsResult here reacts only to
     * RECORD_AUDIO_REQUEST.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 6;
    /**
     * Argument key read in onCreate; when true, showSendDialog hides the soft keyboard before
     * opening the share grid.
     */
    private static final String HIDE_KEYBOARD_ON_SHARE_MENU = "hide_keyboard_on_share_menu";

    /**
     * Request code used for every single-permission request made by checkPermission and by the
     * retry dialog, whether the permission is the microphone or the camera, so
     * onRequestPermissionsResult handles both under this one code.
     */
    private static final int RECORD_AUDIO_REQUEST = 5;
    /**
     * Activity-result codes. Gallery and camera results are both routed into the image editor,
     * which answers with REQUEST_IMAGE_EDIT_RESULT, and the board opens that editor directly with
     * the same code.
     */
    private static final int REQUEST_IMAGE_IN_GALLERY_ACTIVITY_RESULT = 201;
    private static final int REQUEST_CAMERA_RESULT = 202;
    private static final int REQUEST_IMAGE_EDIT_RESULT = 203;
    private static final int REQUEST_FILE_ACTIVITY_RESULT = 204;

    /**
     * Keys under which onSaveInstanceState stores the list scroll state, the visibility of the
     * rating and voice panels, the pending voice file path and the camera output Uri;
     * onViewStateRestored reads the same keys back.
     */
    private static final String SAVED_STATE_LAYOUT_MANAGER = "layout_manager";
    private static final String SAVED_STATE_VISIBLE_RATE = "visible_rate";
    private static final String SAVED_STATE_VISIBLE_AUDIO = "visible_audio";
    private static final String SAVED_STATE_AUDIO_FILE_NAME = "audio_file_name";
    private static final String SAVED_STATE_CAMERA_FILE_NAME = "camera_file_name";


    /**
     * Botón para bajar hasta el último mensaje.
     */
    private CounterFab downPositionFAB;

    /**
     * Botón de galería y más opciones.
     */
    private ImageButton galleryPhotoFAB;

    /**
     * Botón para tomar una foto con la cámara.
     */
    private ImageButton cameraPhotoFAB;

    /**
     * Añadir un mensaje automático
     */
    private ImageButton adminAutoMessagesBT;

    /**
     * Adapter de mensajes.
     */
    private MessageChatAdapter messagesAdapter;

    /**
     * Representa el listado de mensajes.
     */
    private RecyclerView messagesRecyclerView;
    /**
     * RecyclerView usa este LayoutManager.
     */
    private LinearLayoutManager messagesLayoutManager;

    /**
     * Indicador que carga mas mensajes.
     */
    private SwipeRefreshLayout moreMessageSRL;

    /**
     * Texto que representa el mensaje.
     */
    private EditText messageTextET;

    /**
     * Botón de envío del mensaje.
     */
    private ImageButton sendMessageFAB;

    /**
     * Fecha de los mensajes visibles según el scroll.
     */
    private TextView dateTV;

    /**
     * Short notification sounds created in onCreate and played by addMessageInRecycler for
     * incoming text and non-text messages; either may stay null if creation fails, and onDestroy
     * releases whichever exist.
     */
    private MediaPlayer mpMessageText;
    private MediaPlayer mpMessageMultimedia;

    /**
     * True while the pending voice recording is playing; set by the player listener callbacks and
     * by the stop branch of voicePlayClick, which reads it to choose between starting and
     * stopping.
     */
    private boolean isPlaying;

    // Layout contenedor donde está las vistas para hacer cambios en caso de que exista el momento
    // de aparecer el teclado en pantalla.
    private ConstraintLayout constraintLayout;
    /**
     * Snapshot of the constraints of constraintLayout, cloned in initView; resetContainerHeight
     * applies it back to the layout.
     */
    private ConstraintSet constraintSet = new ConstraintSet();

    private String dates_result;
    private static final int REQUEST_DATES = 3;

    /**
     * Banner at the top of the chat: showTopPanel fills its text, icon and up to two buttons, and
     * clicks on the banner or its buttons reach the presenter as topPanelClick or
     * topPanelButtonClick with 1 or 2.
     */
    private ConstraintLayout topPanelCL;
    private ImageView topPanelIV;
    private TextView topPanelTV;
    private TextView topPanelBT1;
    private TextView topPanelBT2;
    /**
     * Container for the video call; hidden at start and whenever the Twilio view reports a
     * disconnect, and toggled by setVideocallVisible.
     */
    private FrameLayout videocallCV;
    public TwilioView twilioView;

    /**
     * Status line shared by voice recording and locking: it shows the running recording time, or
     * the locked-room text when lock(true) is called.
     */
    private TextView recordingTV;
    private CheckBox recordingQuestionCH;
    /**
     * Rating panel for closed rooms; lock shows it only for the client role, and rateSendBT stays
     * disabled until the stars or the comment change.
     */
    private View rateLayout;
    private RatingBar rateStarsRB;
    private EditText rateCommentET;
    private Button rateSendBT;
    private TextView rateSendTV;
    private View creatingRoomCL;

    /**
     * Argument key; when true, onResume asks for the one-time highlight of the send button.
     */
    public static final String SHOW_SEND_MESSAGE_TAP_TARGET = "show_send_message_tap_target";
    private boolean showSendMessageTapTarget;
    private TapTargetView tapTargetView;

    /**
     * Player of the pending voice recording, created again on each play in voicePlayClick; the
     * seek bar drives it by percentage and its position callback moves the seek bar and time
     * label.
     */
    private MediaPlayerUtil playerUtil;
    private SeekBar voicePositionSB;
    private ImageView recordingIV;
    private ImageView voicePlayIV;
    private TextView timeRecordingTV;
    private View voiceBottomCL;
    /**
     * Reused ticker that refreshes the recording time every 500 ms; keeping a single instance lets
     * stopRecordingTime remove its pending posts.
     */
    private RecordingRunnable recordingRunnable;

    /**
     * True until the first issue is resolved; notifyIssueOpened passes it to loadDataMessages and
     * then clears it, so later resolutions, for example after the fragment starts again, load with
     * false.
     */
    private boolean loadAllMessages;

    /**
     * Id of the issue on screen while a fragment is resumed, shared through a static field: set
     * when an issue is resolved and in onResume, set to null in onPause. The instance field below
     * keeps the id so onResume can publish it again after a pause.
     */
    public static String current_issue_id_opened;
    private String issueOpenedId;

    private boolean hideKeyboardOnShareMenu;
    /**
     * Scroll state captured in onSaveInstanceState or read back in onViewStateRestored, applied to
     * the layout manager in onResume.
     */
    private Parcelable recyclerViewlayoutState;

    // Listener que se le asigna al edit text donde se escribe el texto
    public View.OnTouchListener onTextTouchListener;

    // Instancia donde sera quardada el presenter (session).
    protected MessageChatPresenter presenter;

    // Avisa cuando el usuario se mantiene activo.
    private KeepOnline keepOnline = new KeepOnline(this);

    /**
     * Construir una instancia de la clase del fragmento.
     *
     * @param bundle Valor de parametros de configuracion.
     */
    public static MessageChatFragment newInstance(final Bundle bundle) {
        // Uses the given bundle as the arguments unchanged; onCreate closes the fragment when it
        // is null or when the configured user email is empty.
        final MessageChatFragment fragment = new MessageChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Construir una instancia de la clase del fragmento.
     *
     * @param email     Email del usuario.
     * @param nameRoom  Nombre de la sala.
     * @param userId    Id del usuario.
     * @param roomId    Id de la sala actual
     * @param channel   Canal de la sala.
     * @param hideKeyboardOnShareMenu true, oculta el teclado al abrir el menú de compartir.
     */
    public static MessageChatFragment newInstance(
            final String email,
            final String nameRoom,
            final long   userId,
            final String roomId,
            final String channel,
            final boolean hideKeyboardOnShareMenu) {
        // Builds arguments for the client role. key.id.uid, key.id.issue and key.lock are not set,
        // so onCreate reads them as null, null and false; key.user.email is the configured email
        // after convertPointToPercentage, the form loadIssue sends to IssueNetworking.
        final Bundle bundle = new Bundle();
        bundle.putString("key.email", email);
        bundle.putString("key.user.email", StringUtil.convertPointToPercentage(SOSChat.getConfig().getUserEmail()));
        bundle.putString("key.name.room", nameRoom);
        bundle.putLong("key.user.id", userId);
        bundle.putString("key.room.id", roomId);
        bundle.putString("key.rol", "client");
        bundle.putString("key.channel", channel);
        bundle.putBoolean(HIDE_KEYBOARD_ON_SHARE_MENU, hideKeyboardOnShareMenu);

        final MessageChatFragment fragment = new MessageChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the arguments into a new presenter. On a missing bundle or an empty configured
        // email it calls destroy and returns, leaving presenter null, which onCreateView, onStart
        // and the other lifecycle methods check for.
        Log.e(TAG_CLAZZ, "onCreate");

        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle == null) {
            destroy("Falta información del usuario");
            return;
        }
        // The configured user email is required; without it the fragment closes before any
        // presenter exists.
        final String thisUserEmail = SOSChat.getConfig().getUserEmail();
        if (StringUtil.empty(thisUserEmail)) {
            destroy("Falta email del usuario");
            return;
        }

        final String destinationUserid = bundle.getString("key.id.uid");
        final String keyIssue = bundle.getString("key.id.issue");
        final String nameRoom = bundle.getString("key.name.room");
        final String username = bundle.getString("key.email");
        // getLong returns 0 when the key is absent, so userId is never null here despite its boxed
        // type.
        final Long userId = bundle.getLong("key.user.id");
        final String roomId = bundle.getString("key.room.id");
        final String rol = bundle.getString("key.rol");
        final boolean lock = bundle.getBoolean("key.lock", false);
        final String channel = bundle.getString("key.channel");
        final boolean showConoceteTapTarget = bundle.getBoolean("show_conocete_tap_target", false);
        this.showSendMessageTapTarget = bundle.getBoolean(SHOW_SEND_MESSAGE_TAP_TARGET, false);

        this.presenter = new MessageChatPresenter(getActivity(), this);
        this.presenter.setDestinationUserid(destinationUserid);
        this.presenter.setKeyIssue(keyIssue);
        this.presenter.setNameRoom(nameRoom);
        // The current user id is the configured email after convertPointToPercentage, the same
        // form used for the presence calls in onResume.
        this.presenter.setCurrentUserId(StringUtil.convertPointToPercentage(thisUserEmail));
        this.presenter.setUsername(username);
        this.presenter.setUserId(userId);
        this.presenter.setRoomId(roomId);
        this.presenter.setRol(rol);
        this.presenter.setLock(lock);
        this.presenter.setChannel(channel);
        this.presenter.setShowConoceteTapTarget(showConoceteTapTarget);

        this.hideKeyboardOnShareMenu = bundle.getBoolean(HIDE_KEYBOARD_ON_SHARE_MENU, false);

        setHasOptionsMenu(true);

        // Makes the first issue resolution request all messages; see notifyIssueOpened.
        this.loadAllMessages = true;

        // Sound creation failures are logged and leave the players null; addMessageInRecycler and
        // onDestroy check for null before use.
        try {
            this.mpMessageText = MediaPlayer.create(getContext(), R.raw.message_text);
            this.mpMessageMultimedia = MediaPlayer.create(getContext(), R.raw.message_multimedia);
        } catch (final Exception e) {
            Log.e(TAG_CLAZZ, e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }


    /**
     * Shows the reason, then removes this fragment through its manager; only when there is no
     * manager does it finish the hosting activity.
     */
    private void destroy(final String message) {
        toastShow(message);

        Activity activity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().remove(this).commit();
        } else { if (activity != null) {
            activity.finish();
        }}
    }

    /**
     * Invocado al volver de una actividad lanzada para obtener un resultado.
     *
     * @param requestCode Requerimiento de entrada.
     * @param resultCode Respuesta de salida.
     * @param returnedIntent Intento de regresar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Cancelled or failed results are ignored. Gallery and camera images go through
        // loadImageToSend into the editor; the editor result carries the final file path and
        // caption, which the presenter sends as an image; a picked document is sent with its
        // display name read through the content resolver.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // Seleccionar la foto de la galeria
                case REQUEST_IMAGE_IN_GALLERY_ACTIVITY_RESULT:
                    Uri selectedImage = returnedIntent.getData();
                    loadImageToSend(selectedImage);
                    break;

                // Caso con la foto de la camara
                case REQUEST_CAMERA_RESULT:
                    // The camera returns no data, so the Uri stored by requestCamera, or restored
                    // from saved state, locates the photo.
                    loadImageToSend(photoUri);
                    break;

                // Camino al editar la imagen y enviar;
                case REQUEST_IMAGE_EDIT_RESULT:
                    // Both edited gallery or camera images and board drawings come back here with
                    // the edited file path and the caption text.
                    String executedFilePath = returnedIntent.getStringExtra("returned_file_path");
                    String messageText = returnedIntent.getStringExtra("returned_text_message");
                    this.presenter.sendImage(messageText, executedFilePath);
                    break;

                case REQUEST_FILE_ACTIVITY_RESULT:
                    Uri uri = returnedIntent.getData();
                    String fileName = FileUtil.getFileName(getContext().getContentResolver(), uri);
                    this.presenter.sendFile(fileName, uri);
                    break;

                case REQUEST_DATES:
                    if (!StringUtil.empty(dates_result)) {
                        long[] longs = returnedIntent.getLongArrayExtra(dates_result);
                        this.presenter.proposeDatesFromAdmin(longs);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Opens the image editor on the chosen image with the configured cache directory, compression
     * format and quality; its answer comes back as REQUEST_IMAGE_EDIT_RESULT. Does nothing once
     * the fragment has no activity.
     */
    private void loadImageToSend(final Uri uri) {
        String cacheDirectory = SOSChat.getConfig().getCacheDirectory();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        startActivityForResult(
                EditImageActivity.getEditRequestIntent(
                    activity,
                    uri,
                    cacheDirectory,
                    true,
                    SOSChat.getConfig().getCompressFormat(),
                    SOSChat.getConfig().getCompressQuality()
                ),
                REQUEST_IMAGE_EDIT_RESULT
        );
    }

    /**
     * Es llamado luego de pedir un permiso
     *
     * @param permsRequestCode Código del permiso que se pide.
     * @param permissions      Lista de permisos.
     * @param grantResults     Valores que ha concedido cada permiso.
     */
    @Override
    public void onRequestPermissionsResult(
            final int permsRequestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        // Only the first permission of a RECORD_AUDIO_REQUEST answer is examined, which matches
        // the single-permission requests made by checkPermission and the retry dialog. A grant
        // does nothing more, so the user repeats the gesture; a denial shows the retry dialog when
        // a rationale is still allowed, otherwise the dialog that leads to the app settings. An
        // empty result array is ignored.
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        if (permsRequestCode == RECORD_AUDIO_REQUEST
                && grantResults.length > 0) {

            final int grantResult = grantResults[0];
            final String permission = permissions[0];

            // Llego negado el permiso
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    // Explica por qué se necesita el permiso y permite reintentar
                    showRequestPermissionDialog(permission, true);
                } else {
                    // Este mensaje se mostraría cuando seleccionó la opción de No preguntar más
                    showFinalRequestPermissionDialog(permission);
                }
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Without a presenter, because onCreate closed the fragment, no view is inflated, so
        // initView never runs with a null presenter.
        if (this.presenter != null) {
            final View view = inflater.inflate(R.layout.content_messaging_chat, container, false);

            initView(view);

            return view;
        } else {
            return null;
        }
    }

    /**
     * Inicialización de los view
     *
     * @param mainView Root view
     */
    private void initView(final View mainView) {
        // Finds and wires every widget. The admin role gets no background image and the
        // automatic-answer button; other roles get the configured background and, in place of that
        // button, an 8 dp start margin on the text field.
        final ImageView backgroundIV = mainView.findViewById(R.id.backgroundIV);
        if ("admin".equals(this.presenter.getRol())) {
            backgroundIV.setImageDrawable(null);
        } else {
            backgroundIV.setImageResource(SOSChat.getConfig().getBackgroundResource());
        }

        this.topPanelCL = mainView.findViewById(R.id.topPanelCL);
        this.topPanelCL.setOnClickListener(this);
        this.topPanelIV = mainView.findViewById(R.id.topPanelIV);
        this.topPanelTV = mainView.findViewById(R.id.topPanelTV);
        this.topPanelBT1 = mainView.findViewById(R.id.topPanelBT1);
        this.topPanelBT1.setOnClickListener(this);
        this.topPanelBT2 = mainView.findViewById(R.id.topPanelBT2);
        this.topPanelBT2.setOnClickListener(this);

        this.videocallCV = mainView.findViewById(R.id.videocallCV);
        this.videocallCV.setVisibility(View.GONE);
        // The Twilio view renders into videocallCV; its disconnect callback hides that container
        // again.
        this.twilioView = new TwilioView(getActivity(), this.videocallCV);
        this.twilioView.setListener(new TwilioViewListener() {
            @Override
            public void onDisconnect() {
                MessageChatFragment.this.videocallCV.setVisibility(View.GONE);
            }
        });

        // Contiene los panel de fecha donde dice cual es el dia que pertenecen los mensajes que se
        // muestran en pantalla.
        this.dateTV = mainView.findViewById(R.id.dateTV);

        // Es el indicador que esta arriba de la lista de mensaje y dura el tiempo que dura la carga
        // de mensajes adicionales.
        this.moreMessageSRL = mainView.findViewById(R.id.moreMessageSRL);
        this.moreMessageSRL.setOnRefreshListener(this);

        // The send button receives click, long-click and raw touch events: onTouch starts and
        // finishes voice recording on press and release, while onClick and onLongClick send with
        // the short and long click types.
        this.sendMessageFAB = mainView.findViewById(R.id.sendMessageFAB);
        this.sendMessageFAB.setOnClickListener(this);
        this.sendMessageFAB.setOnLongClickListener(this);
        this.sendMessageFAB.setOnTouchListener(this);

        this.cameraPhotoFAB = mainView.findViewById(R.id.cameraPhotoFAB);
        this.cameraPhotoFAB.setOnClickListener(this);

        this.galleryPhotoFAB = mainView.findViewById(R.id.galleryPhotoFAB);
        this.galleryPhotoFAB.setOnClickListener(this);
        this.galleryPhotoFAB.setOnLongClickListener(this);

        // Boton que aparece en caso de que no se encuentra en la ultima posicion.
        this.downPositionFAB = mainView.findViewById(R.id.downPositionFAB);
        this.downPositionFAB.setOnClickListener(this);

        // Edit text que conserva el mensaje.
        this.messageTextET = mainView.findViewById(R.id.messageTextET);
        this.messageTextET.addTextChangedListener(this);
        // The listener is only attached here, so it must be assigned before onCreateView runs;
        // assigning it later does not reach this text field.
        if (this.onTextTouchListener != null) {
            this.messageTextET.setOnTouchListener(this.onTextTouchListener);
        }

        // Agrega mensajes automáticos
        this.adminAutoMessagesBT = mainView.findViewById(R.id.adminAutoMessagesBT);
        // Each menu item id is the index of its Answer in the user's answer list, and
        // onMenuItemClick uses that id to find the answer again; items are disabled while the room
        // is locked. No popup is shown when the activity, user or answer list is missing.
        if ("admin".equals(this.presenter.getRol())) {
            this.adminAutoMessagesBT.setVisibility(View.VISIBLE);
            this.adminAutoMessagesBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageChatFragment.this.adminAutoMessagesBT.showContextMenu();
                    Context context = getActivity();
                    if (context == null) {
                        RuntimeException e = new RuntimeException("context is null");
                        Crashlytics.logException(e);
                        return;
                    }
                    PopupMenu popup = new PopupMenu(context, view);

                    Menu menu = popup.getMenu();

                    final User user = getUser();
                    if (user == null) {
                        return;
                    }
                    final List<Answer> answers = user.answerRepository;
                    if (answers == null) {
                        return;
                    }

                    int i = 0;
                    for (final Answer answer : answers) {
                        menu.add(Menu.NONE, i, i, answer.description)
                                .setEnabled(!MessageChatFragment.this.presenter.isLocked());
                        i++;
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Item id 2, for example, selects answers.get(2); its message, built
                            // for the current issue, replaces the text field without being sent.
                            int index = item.getItemId();
                            Answer answer = answers.get(index);

                            final MessageExampleList.MessageExample messageExample = new MessageExampleList.MessageExample(answer);
                            final String message = messageExample.getMessage(getContext(), MessageChatFragment.this.presenter.getIssue());

                            MessageChatFragment.this.messageTextET.setText(message);

                            return true;
                        }
                    });

                    popup.show();
                }
            });

        } else {
            // Solamente se muestra el admin chat
            this.adminAutoMessagesBT.setVisibility(View.GONE);
            // Margen inicial del messageTextET al no haber botón de mensajes automáticos
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.messageTextET.getLayoutParams();
            // setMarginStart exists from API 17; older versions set the left margin instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginStart(AndroidUtils.dpToPixels(getContext(), 8));
            } else {
                layoutParams.leftMargin = AndroidUtils.dpToPixels(getContext(), 8);
            }
            this.messageTextET.setLayoutParams(layoutParams);
            // Asks the parent for a new layout pass so the changed margin is applied.
            this.messageTextET.getParent().requestLayout();

        }

        this.recordingTV = mainView.findViewById(R.id.recordingTV);
        this.recordingIV = mainView.findViewById(R.id.recordingIV);

        this.recordingQuestionCH = mainView.findViewById(R.id.recordingQuestionCH);

        // Conjunto de vista.
        this.constraintLayout = mainView.findViewById(R.id.constraintLayout);
        // Crear un clon de todo el las vistas por el Layout.
        this.constraintSet.clone(this.constraintLayout);

        this.messagesRecyclerView = mainView.findViewById(R.id.messagesRW);
        // The list's own size does not depend on its content, and up to 100 scrolled-off item
        // views are kept without rebinding.
        this.messagesRecyclerView.setHasFixedSize(true);
        this.messagesRecyclerView.setItemViewCacheSize(100);
        // Al RecyclerView le doy un LayoutManager a usar
        this.messagesLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest messages at the bottom when the list is shorter
        // than the view.
        this.messagesLayoutManager.setStackFromEnd(true);
        this.messagesRecyclerView.setLayoutManager(this.messagesLayoutManager);
        // The adapter starts empty; messages arrive through addMessagesInRecycler and
        // addMessageInRecycler.
        this.messagesAdapter = new MessageChatAdapter(
                this,
                messagesRecyclerView,
                new ArrayList<MessageMVP>(),
                this.presenter.getRol(),
                this.presenter.getRoomId()
        );
        this.messagesRecyclerView.setAdapter(this.messagesAdapter);

        this.messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // On every scroll this updates the jump-down button and its counter, marks visible
                // messages as read and refreshes the floating date; any exception is logged and
                // swallowed inside the callback.
                super.onScrolled(recyclerView, dx, dy);

                try {

                    // Si no está en la última posición se muestra la flecha para bajar.
                    if (MessageChatFragment.this.messagesLayoutManager.findLastVisibleItemPosition()
                            != MessageChatFragment.this.messagesAdapter.getItemCount() - 1) {

                        MessageChatFragment.this.downPositionFAB.setVisibility(View.VISIBLE);

                        // The counter can only shrink while scrolling. With 50 items (last index
                        // 49) and item 45 last visible, diff is 4, so a counter of 7 becomes 4 and
                        // a counter of 2 stays 2; new unseen messages raise it in
                        // addMessageInRecycler.
                        int lastVisible = MessageChatFragment.this.messagesLayoutManager.findLastVisibleItemPosition();
                        int itemCount = MessageChatFragment.this.messagesAdapter.getItemCount() - 1;
                        int diff = itemCount - lastVisible;

                        MessageChatFragment.this.downPositionFAB.setCount(
                                Math.min(MessageChatFragment.this.downPositionFAB.getCount(), diff)
                        );

                    } else {
                        MessageChatFragment.this.downPositionFAB.setVisibility(View.GONE);
                        MessageChatFragment.this.downPositionFAB.setCount(0);
                    }

                    // Marcar como leido los mensajes visibles
                    int firstPosition = MessageChatFragment.this.messagesLayoutManager.findFirstVisibleItemPosition();
                    int lastPosition = MessageChatFragment.this.messagesLayoutManager.findLastCompletelyVisibleItemPosition();
                    for (int position = firstPosition; position <= lastPosition; position++) {
                        MessageMVP message = MessageChatFragment.this.messagesAdapter.getElement(position);
                        if (message != null) {
                            MessageChatFragment.this.presenter.setReadedIfNeeded(message);
                        }
                    }

                    // Si el último elemento no se ve completo, se muestra la fecha del primer mensaje visible.
                    if (MessageChatFragment.this.messagesLayoutManager.findLastCompletelyVisibleItemPosition()
                        != MessageChatFragment.this.messagesAdapter.getItemCount() - 1) {

                        MessageChatFragment.this.dateTV.setVisibility(View.VISIBLE);

                        int firstVisiblePosition = MessageChatFragment.this.messagesLayoutManager.findFirstVisibleItemPosition();
                        MessageMVP firstVisibleMessage = MessageChatFragment.this.messagesAdapter.getCollection().get(firstVisiblePosition);

                        String showDate = firstVisibleMessage.getTimestampFormatTwo();
                        MessageChatFragment.this.dateTV.setText(showDate);

                    } else {
                        MessageChatFragment.this.dateTV.setVisibility(View.INVISIBLE);
                        MessageChatFragment.this.dateTV.clearComposingText();
                    }

                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.e(TAG_CLAZZ, e.getMessage(), e);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

        });

        this.rateLayout = mainView.findViewById(R.id.rateLayout);
        this.rateStarsRB = mainView.findViewById(R.id.rateStarsRB);
        // Whole stars only, up to 5; any rating change enables sending, including one caused by
        // setRating in code.
        this.rateStarsRB.setStepSize(1.0f);
        this.rateStarsRB.setMax(5);
        this.rateStarsRB.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                MessageChatFragment.this.rateSendBT.setEnabled(true);
            }
        });
        this.rateCommentET = mainView.findViewById(R.id.rateCommentET);
        this.rateCommentET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty comment enables sending and an emptied one disables it again, even
                // when stars were chosen.
                MessageChatFragment.this.rateSendBT.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.rateSendBT = mainView.findViewById(R.id.rateSendBT);
        // Disabled until the stars or comment change; notifyIssueOpened disables it again after
        // restoring a previous rating.
        this.rateSendBT.setEnabled(false);
        this.rateSendBT.setOnClickListener(this);
        this.rateSendTV = mainView.findViewById(R.id.rateSendTV);

        this.voicePlayIV = mainView.findViewById(R.id.voicePlayIV);
        this.voicePlayIV.setOnClickListener(this);

        this.voicePositionSB = mainView.findViewById(R.id.voicePositionSB);
        this.voicePositionSB.setOnSeekBarChangeListener(this);

        this.timeRecordingTV = mainView.findViewById(R.id.timeRecordingTV);



        this.voiceBottomCL = mainView.findViewById(R.id.voiceBottomCL);
        // Bar for the pending voice recording (play button, seek bar, time); hidden until
        // showTempAudio.
        this.voiceBottomCL.setVisibility(View.GONE);

        this.creatingRoomCL = mainView.findViewById(R.id.creatingRoomCL);
        // While the room is being created this overlay consumes touches in onTouch, so the
        // controls beneath it cannot be used.
        this.creatingRoomCL.setOnTouchListener(this);
    }

    /**
     * Offers the presenter's proposed dates as a single-choice list and reports the picked date
     * only on OK. One listener serves the rows and both buttons: button codes are negative
     * (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2) while rows are 0 or more. Tapping row 2 then
     * OK sets selected to 2 and sends dates.get(2); OK without a choice, or Cancel, sends nothing.
     */
    public Dialog showDateChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Elige una fecha para tu cita");

        final List<Issue.ProposeDate> dates = this.presenter.getProposeDateOptions().proposeDateList;
        // ArrayAdapter shows each date through its toString.
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_single_choice);
        adapter.addAll(dates);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            private int selected = -1;
            @Override
            public void onClick(DialogInterface dialogInterface, int pos) {
                if (pos == DialogInterface.BUTTON_POSITIVE) {
                    if (selected >= 0) {
                        MessageChatFragment.this.presenter.proposeDateSelectedFromClient(dates.get(selected));
                    }
                } else if (pos >= 0) {
                    selected = pos;
                }
            }
        };

        // -1 starts the list with no row checked, matching the listener's initial selection.
        builder.setSingleChoiceItems(adapter, -1, listener);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);

        return builder.show();
    }

    /**
     * Eventos OnClick
     *
     * @param view Vista presionada
     */
    @Override
    public void onClick(View view) {
        // Dispatches by view id. In voice mode a short click on send is forwarded only when the
        // microphone is already granted, without asking for it; in other states the typed text is
        // sent. The camera button goes through checkPermission and proceeds only if permission was
        // already granted, so after a new grant the user taps again.
        final int id = view.getId();
        if (id == R.id.topPanelCL) {
            this.presenter.topPanelClick();
        } else if (id == R.id.topPanelBT1) {
            this.presenter.topPanelButtonClick(1);
        } else if (id == R.id.topPanelBT2) {
            this.presenter.topPanelButtonClick(2);
        } else if (id == R.id.sendMessageFAB) {
            if (this.presenter.getStateSendMessage() == MessageChatPresenter.STATE_SEND_MESSAGE_VOICE) {
                FragmentActivity activity = getActivity();
                if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    this.presenter.sendMessage(this.messageTextET.getText().toString(), MessageChatPresenter.TYPE_CLICK_SHORT);
                }
            } else {
                this.presenter.sendMessage(this.messageTextET.getText().toString(), MessageChatPresenter.TYPE_CLICK_SHORT);
            }
        } else if (id == R.id.galleryPhotoFAB) {
            this.presenter.galleryClick();
        } else if (id == R.id.cameraPhotoFAB) {
            if (checkPermission(Manifest.permission.CAMERA)) {
                this.presenter.cameraClick();
            }
        } else if (id == R.id.downPositionFAB) {
            // Baja el recycler hasta la ultima posicion
            int itemCount = this.messagesAdapter.getItemCount();
            // Scrolls smoothly to the last item; with an empty list nothing happens.
            if (itemCount > 0) {
                this.messagesRecyclerView.smoothScrollToPosition(itemCount - 1);
            }
        } else if (id == R.id.rateSendBT) {
            // Stars are cast to int (step size 1 keeps them whole); after sending, the button is
            // hidden and only the confirmation text is shown.
            int stars = (int) this.rateStarsRB.getRating();
            String comment = this.rateCommentET.getText().toString();
            this.presenter.rateClick(stars, comment);
            this.rateSendBT.setVisibility(View.GONE);
            this.rateSendTV.setVisibility(View.VISIBLE);
        } else if (id == R.id.voicePlayIV) {
            voicePlayClick();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Always returns true, consuming the long press so no click follows it. A long press on
        // send is forwarded as TYPE_CLICK_LONG only when the microphone is granted; a long press
        // on the gallery button is consumed with no action.
        if (view.getId() == R.id.sendMessageFAB) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                presenter.sendMessage(this.messageTextET.getText().toString(), MessageChatPresenter.TYPE_CLICK_LONG);
            }
        } else if (view.getId() == R.id.galleryPhotoFAB) {
        }
        return true;
    }

    /**
     * Escucha cuando el sendMessageFAB es presionado.
     *
     * @param view View
     * @param motionEvent Evento que realiza el motionEvent.
     * @return true si se consume el evento
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // In voice mode, pressing send asks the presenter to start with TYPE_CLICK_DOWN, first
        // requesting the microphone when it is missing; in the stop state, lifting the finger
        // sends TYPE_CLICK_UP. Returning false for send lets its click and long-click handlers
        // still see the gesture, while true for the creating-room overlay consumes the touch.
        if (view.getId() == R.id.sendMessageFAB) {
            if (presenter.getStateSendMessage() == MessageChatPresenter.STATE_SEND_MESSAGE_VOICE) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN &&
                        checkPermission(Manifest.permission.RECORD_AUDIO) &&
                        // Si se presiono el boton.
                        motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    presenter.sendMessage(this.messageTextET.getText().toString(), MessageChatPresenter.TYPE_CLICK_DOWN);
                }

            } else if (presenter.getStateSendMessage() == MessageChatPresenter.STATE_SEND_MESSAGE_STOP &&
                    // Si solto el boton, enviar el mensaje.
                    motionEvent.getAction() == MotionEvent.ACTION_UP) {
                presenter.sendMessage(this.messageTextET.getText().toString(), MessageChatPresenter.TYPE_CLICK_UP);
            }
        } else if (view.getId() == R.id.creatingRoomCL) {
            return true;
        }

        return false;
    }

    /**
     * True only when both the camera and the microphone are granted.
     */
    public boolean checkPermissionForCameraAndMicrophone() {
        Context context = getContext();
        int resultCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        if (resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests both permissions in one call either way; when a rationale should be shown for
     * either, a toast explains the need first. The answer arrives with
     * CAMERA_MIC_PERMISSION_REQUEST_CODE.
     */
    public void requestPermissionForCameraAndMicrophone() {
        FragmentActivity activity = getActivity();
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(activity,
                    "Necesitamos tu permiso para poder grabar la cámara y el micrófono",
                    Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    CAMERA_MIC_PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    CAMERA_MIC_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Verifica si se tiene el permiso indicado y, si no, lo pide.
     *
     * @return true si el permiso ya está concedido
     */
    private boolean checkPermission(final String permission) {
        // Returns true only when the permission is already granted. Otherwise it starts a request
        // as a side effect, through the explanation dialog when a rationale should be shown or
        // directly with RECORD_AUDIO_REQUEST, and returns false, so the caller's action does not
        // run on that tap.
        boolean result = false;

        FragmentActivity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }

        if (result == false) {
            // Verifica si hay que explicar por qué se pide el permiso
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permission)) {
                showRequestPermissionDialog(permission, false);
            } else {
                // Pide el permiso.
                this.requestPermissions(
                        new String[]{permission},
                        RECORD_AUDIO_REQUEST);
            }
        }

        return result;
    }

    /**
     * Muestra el dialogo para pedir el permiso de grabación de audio o de cámara. Se muestra en los
     * requerimientos negados.
     *
     * @param retry true, el botón positivo dice "Reintentar"; false, dice "Aceptar".
     */
    private void showRequestPermissionDialog(final String permission, final boolean retry) {
        // Text defaults to the microphone wording and switches to the camera wording only for
        // CAMERA. The dialog cannot be dismissed by back or an outside tap, so the user picks the
        // positive button, which requests again, or Cancel, which does nothing.
        String title = "Grabación de audio";
        String message = "Necesitamos tu permiso para poder grabar audio.\n\n" +
                "En caso contrario no se podrá realizar el envío de mensajes de audio.";
        if (permission.equals(Manifest.permission.CAMERA)) {
            title = "Cámara";
            message = "Necesitamos tu permiso para hacer fotos.\n\n" +
                    "En caso contrario no se podrá capturar fotos con la cámara.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(retry ? "Reintentar" : "Aceptar",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    // Vuelve a pedir permisos.
                    MessageChatFragment.this.requestPermissions(
                            new String[]{permission},
                            RECORD_AUDIO_REQUEST);
                }
            }
        });

        builder.setNegativeButton("Cancelar", null);

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Muestra el dialogo final para que vaya a la ventana de configuraciones del celular.
     * Se muestra luego de que se seleccionó la opción de No preguntar más.
     */
    private void showFinalRequestPermissionDialog(final String permission) {
        // Used after a denial where no rationale is allowed and a new request would not show the
        // system prompt; the positive button opens this app's details screen in the system
        // settings instead.
        String title = "Grabación de audio";
        String message =
                "Para poder enviar mensajes de audio necesitamos tu permiso para poder grabar el micrófono.\n\n" +
                "Puedes ir a ajustes para habilitar el permiso de grabación";
        if (permission.equals(Manifest.permission.CAMERA)) {
            title = "Cámara";
            message = "Necesitamos tu permiso para hacer fotos.\n\n\n\n" +
                    "Puedes ir a ajustes para habilitar el permiso de grabación";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ir a ajustes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            // Intent para ir a ver la pantalla de configuraciones de esta aplicación.
                            Intent intent = new Intent();
                            // The package Uri selects whose settings page opens.
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    MessageChatFragment.this.getContext().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                });
        builder.setNegativeButton("Cancelar", null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Muestra o no las opciones para hacer el audio.
     *
     * @param bol true. Muestra el indicador de grabación de audio.
     *            false. Oculta el indicador y vuelve a mostrar el texto del mensaje.
     */
    public void showAudioFrame(final boolean bol) {

        // While recording, the text field becomes INVISIBLE rather than GONE, so its space is kept
        // for the recording label, icon and question box; leaving recording shows the field again
        // and gives it focus.
        if (bol) {
            // La opción audio.
            this.recordingTV.setText(R.string.recording);
            this.recordingTV.setVisibility(View.VISIBLE);
            this.recordingIV.setVisibility(View.VISIBLE);
            this.recordingQuestionCH.setVisibility(View.VISIBLE);
            this.messageTextET.setVisibility(View.INVISIBLE);
        } else {
            this.recordingTV.setVisibility(View.GONE);
            this.recordingIV.setVisibility(View.GONE);
            this.recordingQuestionCH.setVisibility(View.GONE);
            this.messageTextET.setVisibility(View.VISIBLE);
            this.messageTextET.requestFocus();
        }
    }

    /**
     * True, si la pregunta está marcado
     */
    public boolean isRecordingQuestionChecked() {
        return this.recordingQuestionCH.isChecked();
    }

    /**
     * Borra el mensajeTextET.
     */
    @Override
    public void clearTextMessage() {
        // Clearing fires onTextChanged, so the presenter also sees the empty text.
        this.messageTextET.getText().clear();
    }

    /**
     * Cambia el estado del botón según el ícono pasado(texto, grabar...)
     *
     * @param drawableId Número del dibujo en drawable.
     */
    public void changeIconInFabInSendMessage(final int drawableId, final boolean imageViewAnimatedChange) {
        // Swaps the send button icon, with a fade when requested; see changeIconInFab.
        changeIconInFab(this.sendMessageFAB, drawableId, imageViewAnimatedChange);
    }

    public void changeIconInFabInMoreOptions(final int drawableId, final boolean imageViewAnimatedChange) {
        changeIconInFab(this.galleryPhotoFAB, drawableId, imageViewAnimatedChange);
    }

    /**
     * Muestra u oculta el botón de camara.
     */
    public void setCameraVisible(boolean visible) {
        this.cameraPhotoFAB.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Muestra u oculta los botones de camara y galeria.
     * @param status true muestra y false oculta
     */
    @Override
    public void buttonEffectOnOrOff(final boolean status) {
        // Camera and gallery share one visibility here, while setCameraVisible affects only the
        // camera.
        cameraPhotoFAB.setVisibility(status ? View.VISIBLE : View.GONE);
        galleryPhotoFAB.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * Cambia el fab
     *
     * @param view Fab a cambiar.
     * @param drawableId Identificador del iconos
     */
    private void changeIconInFab(final View view, final int drawableId,
                                 final boolean imageChangeAnimation)
            throws ClassCastException {
        // FloatingActionButton is itself an ImageButton, so it is tested first and its icon is
        // always set directly; only plain ImageButtons can fade. Views of other types are left
        // unchanged.
        if (view instanceof FloatingActionButton) {
            ((FloatingActionButton) view).setImageResource(drawableId);
        } else if (view instanceof ImageButton) {
            if (imageChangeAnimation) {
                imageViewAnimatedChange((ImageButton) view, drawableId);
            } else {
                ((ImageButton) view).setImageResource(drawableId);
            }
        }
    }

    /**
     * Muestra un fade out y luego hace un fade in con el nuevo icono
     *
     * @param v Boton a aplicar el cambio
     * @param drawableId Id del drawable
     */
    public static void imageViewAnimatedChange(final ImageView v, final int drawableId) {
        // The view's tag records the last drawable id requested, so a call with the same id
        // returns at once. Otherwise the icon fades out over 100 ms, is swapped when that
        // animation ends, and fades in over 100 ms.
        Object tag = v.getTag();

        // Si ya está aplicado el icono no hacer nada.
        if (tag != null && (int) tag == drawableId) {
            return;
        }

        // The tag is set before the fade starts, so repeated calls with the same id during the
        // fade do not start it again.
        v.setTag(drawableId);

        final Context c = v.getContext();
        final Animation out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        out.setDuration(100);
        in.setDuration(100);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // Cambio la imágen
                v.setImageResource(drawableId);
                v.startAnimation(in);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        v.startAnimation(out);
    }

    /**
     * Luego de salir el teclado deja el tamaño como estaba antes de salir el teclado.
     */
    @Override
    public void resetContainerHeight() {
        // Sets a default height on the container entry of the snapshot cloned in initView and
        // applies the snapshot back to the layout.
        this.constraintSet.constrainDefaultHeight(R.id.constraintLayout, 5);
        this.constraintSet.applyTo(this.constraintLayout);
    }

    /**
     * Invocado cuando el texto del mensaje es editado.
     *
     * @param s CharSequence el mensaje en tiempo real.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int count) {
        // Every edit passes the full current text to the presenter.
        this.presenter.textChangedInMessageET(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onStart() {
        // Subscribes the presenter before resolving the issue or room, whose callback then
        // configures the presenter and loads the messages.
        Log.e(TAG_CLAZZ, "onStart");

        super.onStart();

        if (this.presenter != null) {
            this.presenter.onSubscribe();

            loadIssue();
        }
    }

    /**
     * The user comes from the auth cookie of a hosting SOSActivity; any other host, or a missing
     * cookie, logs an exception and returns null.
     */
    public User getUser() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SOSActivity) {
            SOSActivity sosActivity = (SOSActivity) activity;
            if (sosActivity.authCookie != null) {
                return sosActivity.authCookie.user;
            }
        }
        RuntimeException e = new RuntimeException("user is null");
        Crashlytics.logException(e);
        Log.e(TAG_CLAZZ, e.getMessage(), e);
        return null;
    }

    /**
     * With an issue key, the room is looked up by issue for the email stored in the arguments, and
     * a failed lookup shows a toast and finishes the activity if one is attached. Without a key,
     * the admin role is refused, and other roles look up by room id with the configured email.
     * Both lookups report through notifyIssueOpened.
     */
    private void loadIssue() {
        final Bundle bundle = getArguments();
        String idIssue = this.presenter.getKeyIssue();
        if (!StringUtil.empty(idIssue)) {
            String userEmail = bundle.getString("key.user.email");
            // Obtiene la sala de la conversación
            IssueNetworking.getRoomByIssueId(
                    userEmail,
                    idIssue,
                    new IssueNetworking.IIssueGetRoom() {
                        @Override
                        public void result(final String issueOpenedId, final Issue issue) {
                            if (issueOpenedId != null && issue != null) {
                                MessageChatFragment.this.notifyIssueOpened(issueOpenedId, issue);

                            } else if (getActivity() != null) {
                                Log.e(TAG_CLAZZ, "loadIssue, invalid issueId: " + idIssue);
                                toastShow("La sala no existe", Toast.LENGTH_SHORT);
                                getActivity().finish();
                            }
                        }
                    }
            );

        }
        // Crear una sala
        else {
            if ("admin".equalsIgnoreCase(this.presenter.getRol())) {
                toastShow("Admin no puede crear salas", Toast.LENGTH_SHORT);

            } else {
                final String keyRoom = bundle.getString("key.room.id");
                IssueNetworking.getRoomByRoomId(
                        StringUtil.convertPointToPercentage(SOSChat.getConfig().getUserEmail()),
                        keyRoom,
                        new IssueNetworking.IIssueGetRoom() {
                            @Override
                            public void result(final String issueOpenedId, final Issue issue) {
                                // Only the returned id is checked on this path; the issue is used
                                // as given.
                                if (issueOpenedId != null) {
                                    MessageChatFragment.this.notifyIssueOpened(issueOpenedId, issue);
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Stores the resolved id, points the presenter and adapter at the issue's uid and loads the
     * messages. Admins also give the issue's profile data to the adapter and start listening to
     * that user's online state and last offline time.
     */
    private void notifyIssueOpened(final String issueOpenedId, final Issue issue) {
        // Guarda la sala abierta actualmente si el fragmento sigue adjunto.
        if (!isDetached()) {
            MessageChatFragment.current_issue_id_opened = issueOpenedId;
        }
        this.issueOpenedId = issueOpenedId;

        this.presenter.setDestinationUserid(issue.getUid());
        if ("admin".equals(this.presenter.getRol())) {
            final Map<String, String> profileData = issue.getProfileData();
            this.messagesAdapter.setProfileData(profileData);

            PersonalNetworking.getInstance().listenIsOnline(issue.getUid());
            PersonalNetworking.getInstance().listenLastOfflineTimestamp(issue.getUid());
        }

        // A previous rating is shown only when it has more than zero stars.
        if (issue.getRateStars() != null && issue.getRateStars() > 0) {
            this.rateStarsRB.setRating(issue.getRateStars());
            this.rateCommentET.setText(issue.getRateComments());
        }
        // Restoring stars and comment fires the rating and text listeners, which enable the send
        // button; it is disabled again so an unchanged rating is not offered for sending.
        this.rateSendBT.setEnabled(false);

        this.presenter.setKeyIssue(issueOpenedId);
        this.presenter.setIssue(issue);
        this.presenter.setRoomUid(issue.getUid());
        this.messagesAdapter.updateCurrentRoomUid(issue.getUid());

        // Carga los mensajes de la sala
        this.presenter.loadDataMessages(loadAllMessages);

        // Later resolutions load with false; see the field.
        loadAllMessages = false;
    }

    /**
     * Invocar al pasar a la actividad.
     */
    @Override
    public void onResume() {
        // Reloads any saved voice draft, refreshes the presenter's view, republishes the
        // open-issue id that onPause cleared and restores the saved scroll position. It then marks
        // the user online; a missing configured email closes the fragment instead.
        Log.e(TAG_CLAZZ, "onResume");

        super.onResume();

        if (this.presenter != null) {
            this.presenter.loadTempAudioFromPreferences();
            this.presenter.refreshView();
        }

        if (this.issueOpenedId != null) {
            MessageChatFragment.current_issue_id_opened = this.issueOpenedId;
        }

        // Applies a scroll position kept by onSaveInstanceState or read in onViewStateRestored
        // once the view is back.
        if (this.recyclerViewlayoutState != null) {
            this.messagesLayoutManager.onRestoreInstanceState(this.recyclerViewlayoutState);
        }

        // Reset after coming back from the preview activity, so the next pause saves the voice
        // recording again.
        this.dontStopAudioRecording = false;

        if (this.showSendMessageTapTarget) {
            showSendMessageTapTarget();
        }

        // Go online
        FirebaseNetworking.goOnline();

        String userEmail = SOSChat.getConfig().getUserEmail();
        if (StringUtil.empty(userEmail)) {
            Crashlytics.logException(new RuntimeException("Falta email del usuario"));
            destroy("Falta email del usuario");
            return;
        }
        final String emailValue = StringUtil.convertPointToPercentage(userEmail);

        // The presence key is the configured email after convertPointToPercentage; each connection
        // change goes to keepOnline, which onPause turns off.
        PersonalNetworking.getInstance().setOnline(emailValue, new PersonalNetworking.ConnectedListener() {
            @Override
            public void onConnected(final boolean connected) {
                MessageChatFragment.this.keepOnline.keepOnline(connected);
            }
        });
    }

    /**
     * Ejecutado cuando no está en foco el Fragment o Actividad.
     */
    @Override
    public void onPause() {
        // Clears the shared open-issue id, saves the active voice recording unless
        // goActivityPreview asked to keep it, pauses the video call and stops the keep-online
        // signal.
        Log.e(TAG_CLAZZ, "onPause");

        super.onPause();

        MessageChatFragment.current_issue_id_opened = null;

        if (!this.dontStopAudioRecording && this.presenter != null) {
            this.presenter.saveActiveVoiceRecording();
        }

        if (this.twilioView != null) {
            this.twilioView.onPause();
        }

        keepOnline.keepOnline(false);
    }

    /**
     * Ejecutar cuando termina de mostrarse el Fragment: se desuscribe el presenter y se liberan
     * los reproductores.
     */
    @Override
    public void onStop() {
        Log.e(TAG_CLAZZ, "onStop");

        // finish is true when there is no activity or it is finishing, and it is passed to
        // onUnsubscribe.
        boolean finish = getActivity() == null || getActivity().isFinishing();
        if (this.presenter != null) {
            this.presenter.onUnsubscribe(finish);
        }

        // Releases the players held by the shared player utility, including the one voicePlayClick
        // creates.
        SingleMediaPlayerUtil.getInstance().releaseAll();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the video call view and both notification sounds, each only if it exists.
        Log.e(TAG_CLAZZ, "onDestroy");
        if (this.twilioView != null) {
            this.twilioView.onDestroy();
        }
        if (this.mpMessageText != null) {
            this.mpMessageText.release();
        }
        if (this.mpMessageMultimedia != null) {
            this.mpMessageMultimedia.release();
        }
        super.onDestroy();
    }


    /**
     * Agrega una lista de mensajes
     *
     * @param messages lista de mensajes
     */
    @Override
    public void addMessagesInRecycler(final List<MessageMVP> messages) {
        this.messagesAdapter.addMessages(messages);
    }

    @Override
    public void onClearAdapter() {
        this.messagesAdapter.clear();
    }

    /**
     * Agrega un mensaje al recycler.
     *
     * @param message Mensaje a agregar.
     */
    @Override
    public void addMessageInRecycler(final MessageMVP message) {
        // Acts only when the adapter reports that it added the message. Own messages always scroll
        // to the end. For other messages, when the jump-down button is showing, its counter grows
        // by one instead of scrolling, otherwise the list scrolls to the new message; then a sound
        // plays.
        if (this.messagesAdapter.addMessage(message)) {
            try {
                if (message.isOwner(this.presenter.getRol())) {
                    this.messagesRecyclerView.smoothScrollToPosition(
                            this.messagesAdapter.getItemCount() - 1);

                } else {
                    // Si no esta visto todos los mensajes aumenta el contador.
                    if (this.downPositionFAB.getVisibility() == View.VISIBLE) {
                        this.downPositionFAB.increase();

                    } else {
                        // Baja el mensaje por completo.
                        this.messagesRecyclerView.smoothScrollToPosition(
                                this.messagesAdapter.getItemCount() - 1);
                    }

                    // Type "text" plays the text sound; every other type plays the multimedia
                    // sound.
                    if (message.getType().equals("text")) {
                        if (mpMessageText != null) mpMessageText.start();
                    } else {
                        if (mpMessageMultimedia != null) mpMessageMultimedia.start();
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.d(TAG_CLAZZ, "onMessagePostEventBus: " + e.getMessage());
            }

        }
    }

    /**
     * Actualiza un mensaje del recycler.
     *
     * @param message Mensaje a actualizar.
     */
    @Override
    public void updateMessageInRecycler(final MessageMVP message) {
        // Se desactiva la animacion mientras se actualiza el mensaje para evitar el parpadeo de la
        // foto, y luego se activa de nuevo.
        RecyclerView.ItemAnimator animator = this.messagesRecyclerView.getItemAnimator();
        // With the item animator removed, the update is drawn without a change animation; the
        // posted runnable puts the saved animator back on a later pass of the main thread, after
        // this update.
        this.messagesRecyclerView.setItemAnimator(null);
        this.messagesAdapter.updateMessage(message);
        this.messagesRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                MessageChatFragment.this.messagesRecyclerView.setItemAnimator(animator);
            }
        });
    }

    @Override
    public void removeMessageInRecycler(final MessageMVP message) {
        this.messagesAdapter.removeMessage(message);
    }

    /**
     *  Abre la actividad de vista previa con los datos del bundle.
     *  @param bundle Datos de la vista previa.
     */
    @Override
    public void goActivityPreview(Bundle bundle) {
        // Sets dontStopAudioRecording, so the pause caused by opening the preview neither saves
        // the voice recording in onPause nor stores its path in onSaveInstanceState.
        dontStopAudioRecording = true;

        Intent intent = new Intent(getActivity(), PreviewChatActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Activa el requerimiento de imagen(galeria).
     */
    private void requestGallery() {
        // Picks an image from external media; the result comes back to onActivityResult and then
        // goes through the editor.
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, REQUEST_IMAGE_IN_GALLERY_ACTIVITY_RESULT);
    }

    /**
     * Opens the editor on a blank board instead of an image; its result uses the edited-image
     * code, so it is sent the same way.
     */
    private void requestBoard() {
        String cacheDirectory = SOSChat.getConfig().getCacheDirectory();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        startActivityForResult(
                EditImageActivity.getBoardRequestIntent(
                        activity,
                        cacheDirectory,
                        true,
                        SOSChat.getConfig().getCompressFormat(),
                        SOSChat.getConfig().getCompressQuality()
                ),
                REQUEST_IMAGE_EDIT_RESULT
        );
    }

    /**
     * Shows the share options in a 3-column grid whose adapter gets the admin flag. After
     * dismissing, the option's actionId chooses gallery (0), board (1), file (2) or video call
     * (3); other ids do nothing.
     */
    public void showSendDialog() {
        final FragmentActivity activity = getActivity();

        if (this.hideKeyboardOnShareMenu) {
            StringUtil.ocultarTeclado(getActivity());
        }

        final boolean isAdmin = this.presenter.getRol().equalsIgnoreCase("admin");
        final DialogShareAdapter adapter = new DialogShareAdapter(activity, isAdmin);
        DialogPlus.newDialog(activity)
                .setAdapter(adapter)
                .setContentHolder(new GridHolder(3))
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        dialog.dismiss();
                        DialogShareAdapter.ShareOption shareOption = (DialogShareAdapter.ShareOption) item;
                        // 0 galería, 1 pizarra, 2 archivo, 3 videollamada
                        switch (shareOption.actionId) {
                            case 0:
                                requestGallery();
                                break;
                            case 1:
                                requestBoard();
                                break;
                            case 2:
                                requestFile();
                                break;
                            case 3:
                                presenter.videoCallClick();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * From API 19 the document picker is used, before that ACTION_GET_CONTENT; both accept any
     * MIME type and answer with REQUEST_FILE_ACTIVITY_RESULT.
     */
    public void requestFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");

            startActivityForResult(intent, REQUEST_FILE_ACTIVITY_RESULT);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_FILE_ACTIVITY_RESULT);
        }
    }

    /**
     * Output Uri of the last camera request. It is static and also written to and read from saved
     * state, so the camera branch of onActivityResult can find the photo even when the fragment
     * was recreated while the camera app was open.
     */
    static Uri photoUri;

    @Override
    public void requestCamera(final File file) {
        final Intent intentFoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        FragmentActivity activity = getActivity();
        if (intentFoto.resolveActivity(activity.getPackageManager()) != null) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            photoUri = Uri.fromFile(file);
            intentFoto.putExtra(MediaStore.EXTRA_OUTPUT, MessageChatFragment.photoUri);
            startActivityForResult(intentFoto, REQUEST_CAMERA_RESULT);
        }
    }

    /**
     * Ir a la posicion indicada del listado.
     *
     * @param pos Posicion en el listado del mensaje.
     */
    @Override
    public void scrollRecyclerPosition(final int pos) {
        this.messagesRecyclerView.scrollToPosition(pos);
    }

    /**
     * Scrollear todo el recycler, quitar los mensajes sin leer.
     */
    public void scrollRecyclerToEnd() {
        // Clears the unseen counter and jumps without animation to the last item.
        this.downPositionFAB.setCount(0);

        this.messagesRecyclerView.scrollToPosition(this.messagesAdapter.getItemCount() - 1);
    }

    /**
     * Invocado cuando el swipe refresh se refresca a traves de un gesto o accion.
     */
    @Override
    public void onRefresh() {
        // The current item count tells the presenter how many messages are loaded; swipeOff hides
        // the indicator when it is done.
        this.presenter.refreshList(this.messagesAdapter.getItemCount());
    }

    /**
     * Ocultar el swipe refresh.
     */
    @Override
    public void swipeOff() {
        this.moreMessageSRL.setRefreshing(false);
    }


    /**
     * Bloquear los editText cuando el room es cerrado
     */
    public void lock(final boolean locked) {
        // Locked: gallery, camera and text field are hidden but keep their space, the status line
        // shows the locked-room text, send stays visible but disabled, the voice bar closes, and
        // the rating panel appears only for the client role. Unlocked: the input controls return,
        // the status line gets back its recording text, and the rating panel is hidden.
        if (locked) {
            this.galleryPhotoFAB.setVisibility(View.INVISIBLE);
            this.cameraPhotoFAB.setVisibility(View.INVISIBLE);
            this.messageTextET.setVisibility(View.INVISIBLE);
            this.recordingTV.setVisibility(View.VISIBLE);
            this.recordingTV.setText(R.string.locked_room);
            this.recordingIV.setVisibility(View.GONE);
            this.recordingQuestionCH.setVisibility(View.GONE);
            this.sendMessageFAB.setVisibility(View.VISIBLE);
            this.sendMessageFAB.setEnabled(false);
            this.voiceBottomCL.setVisibility(View.GONE);
            this.rateLayout.setVisibility("client".equals(this.presenter.getRol())
                    ? View.VISIBLE
                    : View.GONE);
        } else {
            this.galleryPhotoFAB.setVisibility(View.VISIBLE);
            this.cameraPhotoFAB.setVisibility(View.VISIBLE);
            this.messageTextET.setVisibility(View.VISIBLE);
            this.recordingTV.setVisibility(View.GONE);
            this.recordingTV.setText(R.string.recording);
            this.recordingIV.setVisibility(View.GONE);
            this.recordingQuestionCH.setVisibility(View.GONE);
            this.sendMessageFAB.setVisibility(View.VISIBLE);
            this.sendMessageFAB.setEnabled(true);
            this.rateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-arms the shared ticker and posts its first run 500 ms later, then clears focus from the
     * focused view.
     */
    public void startRecordingTime() {
        if (this.recordingRunnable == null) {
            this.recordingRunnable = new RecordingRunnable();
        }
        this.recordingRunnable.cancel = false;
        this.recordingTV.postDelayed(this.recordingRunnable, 500);

        Activity activity = getActivity();
        View currentFocus = activity == null ? null : activity.getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    public void stopRecordingTime() {
        if (this.recordingRunnable != null) {
            this.recordingRunnable.cancel = true;
            // Both steps are needed: the flag stops a run already executing from posting itself
            // again, and removeCallbacks drops a run that is still waiting.
            this.recordingTV.removeCallbacks(this.recordingRunnable);
        }
    }

    /**
     * Every 500 ms it shows the presenter's recording time and toggles the recording icon between
     * visible and invisible, so the icon blinks once per second. It stops posting when cancelled
     * or when the presenter returns no time.
     */
    private class RecordingRunnable implements Runnable {
        private boolean cancel = false;
        @Override
        public void run() {
            final Integer timeRecording = presenter.getTimeRecording();
            if (timeRecording != null) {
                // For example, 75500 ms is shown as 01:15.
                recordingTV.setText(getTimeForTrackFormat(timeRecording, true));
                int visibility = recordingIV.getVisibility();
                recordingIV.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                if (!this.cancel) {
                    MessageChatFragment.this.recordingTV.postDelayed(this, 500);
                }
            } else {
                recordingTV.removeCallbacks(this);
            }
        }
    }

    /**
     * Shows the pending-voice bar in place of the text field: the field becomes INVISIBLE, the
     * camera and recording widgets are hidden, and gallery and send stay visible.
     */
    public void showTempAudio() {
        this.galleryPhotoFAB.setVisibility(View.VISIBLE);
        this.cameraPhotoFAB.setVisibility(View.GONE);
        this.messageTextET.setVisibility(View.INVISIBLE);
        this.recordingTV.setVisibility(View.GONE);
        this.recordingIV.setVisibility(View.GONE);
        this.recordingQuestionCH.setVisibility(View.GONE);
        this.sendMessageFAB.setVisibility(View.VISIBLE);
        this.voiceBottomCL.setVisibility(View.VISIBLE);
    }

    public void hideTempAudio() {
        this.voiceBottomCL.setVisibility(View.GONE);
    }

    /**
     * True from goActivityPreview until the next onResume; while set, onPause and
     * onSaveInstanceState leave the voice recording alone.
     */
    private boolean dontStopAudioRecording;

    @Override
    public void onSaveInstanceState(final @NonNull Bundle outState) {
        Log.e(TAG_CLAZZ, "onSaveInstanceState: " + outState);
        // The typed text is kept so onViewStateRestored can put it back.
        outState.putString("KEY_TEXT", this.messageTextET.getText().toString());

        // Solo guarda el audio si no se debe mantener la grabación activa.
        if (!this.dontStopAudioRecording) {
            // A non-empty draft path is saved so onViewStateRestored can hand it back to the
            // presenter through setTempAudio.
            final String tempAudioFilePath = this.presenter.getActiveVoiceRecordingPath(true);
            if (!StringUtil.empty(tempAudioFilePath)) {
                outState.putString(SAVED_STATE_AUDIO_FILE_NAME, tempAudioFilePath);
            }
        }

        outState.putInt(SAVED_STATE_VISIBLE_RATE, this.rateLayout.getVisibility());
        outState.putInt(SAVED_STATE_VISIBLE_AUDIO, this.voiceBottomCL.getVisibility());

        // Posicion del recycler
        this.recyclerViewlayoutState = this.messagesLayoutManager.onSaveInstanceState();
        outState.putParcelable(SAVED_STATE_LAYOUT_MANAGER, this.recyclerViewlayoutState);
        outState.putParcelable(SAVED_STATE_CAMERA_FILE_NAME, photoUri);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(final @Nullable Bundle savedInstanceState) {
        // Runs once the widgets exist, so the saved text, draft audio path and panel visibilities
        // can be applied to them. The visibility keys default to -1 when absent; VISIBLE,
        // INVISIBLE and GONE are all non-negative, so only saved values are applied.
        Log.e(TAG_CLAZZ, "onViewStateRestored: " + savedInstanceState);
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString("KEY_TEXT");
            if (text != null && !text.isEmpty()) {
                this.messageTextET.setText(text);
            }

            String tempAudio = savedInstanceState.getString(SAVED_STATE_AUDIO_FILE_NAME);
            if (!StringUtil.empty(tempAudio)) {
                this.presenter.setTempAudio(tempAudio);
            }

            int visible = savedInstanceState.getInt(SAVED_STATE_VISIBLE_RATE, -1);
            if (visible >= 0) {
                this.rateLayout.setVisibility(visible);
            }

            visible = savedInstanceState.getInt(SAVED_STATE_VISIBLE_AUDIO, -1);
            if (visible >= 0) {
                this.voiceBottomCL.setVisibility(visible);
            }

            // Recupera el layout manager.
            recyclerViewlayoutState = savedInstanceState.getParcelable(SAVED_STATE_LAYOUT_MANAGER);
            // The saved Uri is used only when the static field is null, as in a new process.
            if (photoUri == null) {
                photoUri = savedInstanceState.getParcelable(SAVED_STATE_CAMERA_FILE_NAME);
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Cambia la orientación de la pantalla
     *
     * @param locked true, bloquea la pantalla, false libera la orientación
     */
    @Override
    public void lockScreenConfig(final boolean locked) {
        // Locking pins the current orientation: landscape stays landscape, and any other value,
        // portrait included, is pinned to portrait. Unlocking hands orientation back to the
        // system.
        if (locked) {
            final int orientation = getResources().getConfiguration().orientation;
            // Fija la orientación actual de la actividad.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    @Override
    public void showCreatingRoom(final boolean show) {
        // The overlay also consumes touches; see onTouch.
        this.creatingRoomCL.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the tutorial step for the send button through the application, which must implement
     * IStepManager. The step id is written to preferences before the highlight is shown, so each
     * step appears at most once across launches; a highlight already shown by this fragment also
     * prevents it.
     */
    private void showSendMessageTapTarget() {
        Activity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        Object app = fragmentActivity.getApplication();
        TapStep step = ((IStepManager) app).findTapStep(TapEvents.EVENTS.ON_SHOW_ISSUE, "send_message_button");
        if (step != null) {
            Preferencias preferencias = new Preferencias(getContext());
            if (!preferencias.getBoolean(step.getId(), false)) {
                preferencias.setBoolean(step.getId(), true);
                if (this.tapTargetView == null) {
                    this.tapTargetView = TapTargetView.showFor(getActivity(),
                            TapTarget.forView(sendMessageFAB, step.title, step.description)
                                    .cancelable(step.cancelable)
                                    .transparentTarget(true)
                                    .drawShadow(true)
                                    .outerCircleColor(R.color.wizard_circle)
                                    .dimColor(R.color.black)
                                    .targetRadius(100),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                }
                            });
                }
            }
        }
    }

    /**
     * Highlights the send button with a fixed prompt; skipped when this fragment already showed a
     * highlight, since both highlights share tapTargetView.
     */
    public void showConoceteWizard() {
        if (this.tapTargetView == null) {
            this.tapTargetView = TapTargetView.showFor(getActivity(),
                    TapTarget.forView(sendMessageFAB, "Preséntate por favor", "Cuéntanos brevemente qué te inquieta. Familia, trabajo, pareja, economía, etc...")
                            .cancelable(true)
                            .transparentTarget(true)
                            .drawShadow(true)
                            .outerCircleColor(R.color.wizard_circle)
                            .dimColor(R.color.black),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                        }
                    });
        }
    }

    /**
     * Shorter forms pass null buttons, which hide them.
     */
    public void showTopPanel(final String text, final int drawable) {
        showTopPanel(text, drawable, null, null);
    }

    public void showTopPanel(final String text, final int drawable, final String button1) {
        showTopPanel(text, drawable, button1, null);
    }

    /**
     * Each button is shown with its text only when the text is not empty, otherwise it is hidden;
     * the banner stays until hideTopPanel.
     */
    public void showTopPanel(final String text, final int drawable,
                             final String button1, final String button2) {
        this.topPanelCL.setVisibility(View.VISIBLE);
        this.topPanelTV.setText(text);
        this.topPanelIV.setImageResource(drawable);
        if (StringUtil.empty(button1)) {
            this.topPanelBT1.setVisibility(View.GONE);
        } else {
            this.topPanelBT1.setVisibility(View.VISIBLE);
            this.topPanelBT1.setText(button1);
        }
        if (StringUtil.empty(button2)) {
            this.topPanelBT2.setVisibility(View.GONE);
        } else {
            this.topPanelBT2.setVisibility(View.VISIBLE);
            this.topPanelBT2.setText(button2);
        }
    }

    public void hideTopPanel() {
        this.topPanelCL.setVisibility(View.GONE);
    }

    /**
     * Retornar el presenter de mensajes.
     */
    public MessageChatPresenter getPresenter() {
        return this.presenter;
    }

    /**
     * Returns true when there is no presenter; otherwise the presenter's answer decides.
     */
    public boolean onBackPressed() {
        return this.presenter == null || this.presenter.onBackPressed();
    }

    public void toastShow(int stringRes) {
        toastShow(stringRes, Toast.LENGTH_SHORT);
    }

    public void toastShow(String text) {
        toastShow(text, Toast.LENGTH_SHORT);
    }

    @Override
    public void toastShow(final int stringRes, final int length) {
        Toast.makeText(getActivity(), stringRes, length).show();
    }

    @Override
    public void toastShow(final String text, final int length) {
        Toast.makeText(getActivity(), text, length).show();
    }

    /**
     * Last show time of each string resource, used by the cooldown variant of toastShow.
     */
    private SparseArray<Long> toasts = new SparseArray<>();
    public void toastShow(final int stringRes, final int length, final boolean preventRepeat) {
        // A resource shown less than 2000 ms ago is skipped, and one never shown defaults to 0 and
        // passes. Shown at t, it is suppressed at t+1500 and shown again at t+2500.
        final Long ago = toasts.get(stringRes, 0L);
        final long textCooldown = 2000;
        if (System.currentTimeMillis() - ago > textCooldown) {
            Toast.makeText(getActivity(), stringRes, length).show();
            toasts.put(stringRes, System.currentTimeMillis());
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags move playback; progress is passed as a percentage, the same 0 to 100
        // scale onPosition writes back, and those programmatic updates are skipped because
        // fromUser is false.
        if (this.playerUtil != null && fromUser) {
            this.playerUtil.setPositionPercentage(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setVideocallVisible(boolean visible) {
        this.videocallCV.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Formats playback positions as minutes and two-digit seconds; UTC keeps any time zone offset
     * out of a time measured from zero, so 65000 ms prints 1:05.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("m:ss");
    static { dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }
    /**
     * Splits milliseconds into whole minutes and seconds, dropping the rest: 75500 gives 1 minute
     * and 15500 ms, hence 15 seconds. With forcesHsNeeded, minutes below 10 get a leading zero
     * (01:15), otherwise 1:15; seconds always have two digits.
     */
    private static String getTimeForTrackFormat(int timeInMs, boolean forcesHsNeeded) {
        int minutes = timeInMs / 60000;
        int remainingMs = timeInMs - minutes * 60 * 1000;
        int seconds = remainingMs / 1000;
        StringBuilder stringBuffer = new StringBuilder();
        if (minutes < 10 && forcesHsNeeded) {
            stringBuffer.append("0");
        }
        stringBuffer.append(minutes + ":");
        if (seconds < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(seconds);
        return stringBuffer.toString();
    }


    /**
     * Toggles playback of the pending recording. Starting creates a new player for the presenter's
     * temp audio file through the shared utility; its listener swaps the icon and isPlaying on
     * start, stop, error or release and reports positions. Stopping resets the icon and flag at
     * once, then releases the player.
     */
    public void voicePlayClick() {
        if (!this.isPlaying) {
            this.playerUtil = SingleMediaPlayerUtil.getInstance().newMediaPlayer(this.presenter.getTempAudioFileName());
            this.playerUtil.addVoiceListener(new MediaPlayerUtil.VoiceListener() {
                @Override
                public void onStart(String fileName) {
                    voicePlayIV.setImageResource(R.drawable.ic_pause_black);
                    isPlaying = true;
                }

                @Override
                public void onStop(String fileName) {
                    voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_black);
                    isPlaying = false;
                }

                @Override
                public void onError(String fileName) {
                    voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_black);
                    isPlaying = false;
                }

                @Override
                public void onRelease(String fileName) {
                    voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_black);
                    isPlaying = false;
                }

                @Override
                public void onPosition(int positionMs, int duration) {
                    // Position as a percentage of duration: 1500 ms into 6000 ms gives 25.
                    int progress = positionMs * 100 / duration;
                    voicePositionSB.setProgress(progress);
                    {
                        Date date = new Date();
                        date.setTime(positionMs);
                        String formatotime = dateFormat.format(date);
                        timeRecordingTV.setText(formatotime);
                    }
                }
            });
            this.playerUtil.onPreparedAndStart();
        } else {
            this.voicePlayIV.setImageResource(R.drawable.ic_round_play_arrow_black);
            this.isPlaying = false;
            this.playerUtil.stopAndRelease();
        }
    }

    /**
     * One 100 ms pulse, using VibrationEffect from API 26 and the older call below it; nothing
     * happens without a context or vibrator.
     */
    public void vibrate() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }

}
