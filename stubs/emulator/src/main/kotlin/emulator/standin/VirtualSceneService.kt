// Stand-in for a running emulator's virtual scene camera service: keeps the posters (a wall and a table poster,
// 0.2-2 m and 0.1-1 m wide) and the animation state it is sent.
package emulator.standin

import com.android.emulation.control.incubating.AnimationState
import com.android.emulation.control.incubating.Poster
import com.android.emulation.control.incubating.PosterList
import com.android.emulation.control.incubating.VirtualSceneCameraGrpc
import com.android.tools.idea.io.grpc.stub.StreamObserver
import com.android.tools.idea.protobuf.Empty
import java.util.concurrent.ConcurrentHashMap

class VirtualSceneService : VirtualSceneCameraGrpc.VirtualSceneCameraImplBase() {
  val posters = ConcurrentHashMap<String, Poster>().apply {
    put("wall", Poster.newBuilder().setName("wall").setScale(1f).setMinWidth(0.2f).setMaxWidth(2f).build())
    put("table", Poster.newBuilder().setName("table").setScale(1f).setMinWidth(0.1f).setMaxWidth(1f).build())
  }
  @Volatile var animationState: AnimationState = AnimationState.newBuilder().setTvOn(true).build()
    private set

  override fun listPosters(request: Empty, response: StreamObserver<PosterList>) =
    answer(response, PosterList.newBuilder().addAllPosters(posters.values.sortedBy { it.name }).build())

  /** Keeps the range of a known poster; a name the scene does not have is ignored. */
  override fun setPoster(request: Poster, response: StreamObserver<Empty>) {
    posters.computeIfPresent(request.name) { _, old ->
      request.toBuilder().setMinWidth(old.minWidth).setMaxWidth(old.maxWidth).build()
    }
    answer(response, Empty.getDefaultInstance())
  }

  override fun getAnimationState(request: Empty, response: StreamObserver<AnimationState>) = answer(response, animationState)

  override fun setAnimationState(request: AnimationState, response: StreamObserver<Empty>) {
    animationState = request
    answer(response, Empty.getDefaultInstance())
  }

  private fun <T> answer(response: StreamObserver<T>, value: T) {
    response.onNext(value)
    response.onCompleted()
  }
}
